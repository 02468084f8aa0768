package sc.eidolon.nativeapp

import android.app.Application
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

/** Process-scoped Application: builds the [AppContainer] and wires Coil onto the container's
 *  image OkHttp client. */
class EidolonApplication : Application() {
    /**
     * Set in onCreate, which runs before any Activity, so reading it from an Activity is always
     * after assignment.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Built before the image loader factory, which reads container when Coil first asks for a
        // loader.
        container = AppContainer(this)
        // Coil's loader fetches URIs through the container's image OkHttp client.
        SingletonImageLoader.setSafe { context ->
            ImageLoader.Builder(context)
                .components(
                    ComponentRegistry.Builder()
                        .add(OkHttpNetworkFetcherFactory(
                            callFactory = { container.http.image },
                        ), Uri::class)
                        .build()
                )
                .build()
        }
        // Called last so the image loader is registered before session restore starts.
        container.start()
    }
}
