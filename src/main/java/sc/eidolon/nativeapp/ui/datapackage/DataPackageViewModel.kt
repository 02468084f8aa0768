/*
 * Coordinates exporting and importing data packages between the server API and files picked
 * through the content resolver. Export sends the selected categories in a fixed order and copies
 * the response stream into the destination. Import runs in two steps: readImport opens the zip,
 * validates its leading manifest and preselects categories, then importSelected streams the whole
 * file to the server. All progress and outcomes flow into a single Compose state object, and every
 * failure is turned into user-facing text by packageError.
 */
package sc.eidolon.nativeapp.ui.datapackage

import android.app.Application
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import sc.eidolon.nativeapp.core.eidolonJson
import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.data.api.DataPackageManifestDto
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.api.toDomain
import sc.eidolon.nativeapp.model.DataPackageCategory
import sc.eidolon.nativeapp.model.DataPackageManifest
import sc.eidolon.nativeapp.model.toggleDataPackageCategory
import sc.eidolon.nativeapp.model.untilText

class DataPackageViewModel(
    application: Application,
    private val api: EidolonApi,
) : AndroidViewModel(application) {

    /**
     * Each change replaces the whole state with a copy, so Compose observers see one consistent
     * snapshot.
     */
    var state by mutableStateOf(DataPackageUiState())
        private set

    /**
     * Looked up from the application on each access rather than stored.
     */
    private val resolver: ContentResolver get() = getApplication<Application>().contentResolver
    /**
     * Set by readImport before reading succeeds, so importSelected later uploads the last picked
     * file even if its manifest read failed.
     */
    private var importUri: Uri? = null

    fun toggleExport(category: DataPackageCategory) {
        state = state.copy(exportCategories = toggle(state.exportCategories, category), error = null)
    }

    fun toggleImport(category: DataPackageCategory) {
        state = state.copy(importCategories = toggle(state.importCategories, category), error = null)
    }

    /**
     * Ignored when nothing is selected or an export is already running. A failure from either API
     * call or from the copy lands in the same catch.
     */
    fun export(destination: Uri) {
        val selected = state.exportCategories
        if (selected.isEmpty() || state.exporting) return
        state = state.copy(exporting = true, notice = null, error = null)
        viewModelScope.launch {
            try {
                // Filtering the fixed order, rather than iterating the set, sends categories in
                // the same sequence regardless of how they were toggled.
                val ordered = DataPackageCategory.order.filter { it in selected }
                api.checkDataPackageExport(ordered)
                api.exportDataPackage(ordered) { byteStream ->
                    resolver.openOutputStream(destination)?.use { out -> byteStream.copyTo(out) }
                        ?: error("无法打开保存位置")
                }
                state = state.copy(exporting = false, notice = "数据包已导出")
            } catch (e: Exception) {
                state = state.copy(exporting = false, error = e.packageError())
            }
        }
    }

    fun readImport(uri: Uri) {
        // Clears the previous manifest, result and import selection so stale choices never apply
        // to a new file.
        if (state.reading || state.importing) return
        importUri = uri
        state = state.copy(reading = true, manifest = null, imported = null, notice = null, error = null, importCategories = emptySet())
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { readManifest(uri) }
                // Photos are only preselected when conversations are part of the package.
                val defaultSelection = result.manifest.categories.toSet().let {
                    // For example, manifest categories {Conversations, Photos} stay as they are,
                    // while {Photos, X} become {X}.
                    if (DataPackageCategory.Conversations in it) {
                        it
                    } else {
                        it - DataPackageCategory.Photos
                    }
                }
                state = state.copy(
                    reading = false,
                    pickedName = result.name,
                    manifest = result.manifest,
                    importCategories = defaultSelection,
                )
            } catch (e: Exception) {
                state = state.copy(reading = false, error = e.packageError())
            }
        }
    }

    fun importSelected() {
        // Does nothing until a file has been picked with readImport.
        importUri?.let(::startImport)
    }

    private fun startImport(uri: Uri) {
        val selected = state.importCategories
        if (selected.isEmpty() || state.importing) return
        state = state.copy(importing = true, imported = null, notice = null, error = null)
        viewModelScope.launch {
            try {
                // The size limit is checked again here. An unknown size still uploads, with length
                // reported as -1.
                val size = querySize(uri)
                // Packages larger than 200 MiB are rejected.
                if (size != null && size > MAX_PACKAGE_BYTES) {
                    throw DataPackageFailure("too_large")
                }
                // The file is opened only when the request body is written, not at this point.
                val body = streamBody(uri, size)
                val ordered = DataPackageCategory.order.filter { it in selected }
                val imported = api.importDataPackage(ordered, body)
                state = state.copy(importing = false, imported = imported, notice = "导入完成")
            } catch (e: Exception) {
                state = state.copy(importing = false, error = e.packageError())
            }
        }
    }

    fun consumeNotice() {
        state = state.copy(notice = null)
    }

    private fun toggle(selected: Set<DataPackageCategory>, category: DataPackageCategory): Set<DataPackageCategory> =
        toggleDataPackageCategory(selected, category)

    private fun readManifest(uri: Uri): ManifestResult {
        val displayName = displayName(uri)
        val size = querySize(uri)
        // When the provider reports no size, this check is skipped and the archive is read anyway.
        if (size != null && size > MAX_PACKAGE_BYTES) {
            throw DataPackageFailure("too_large")
        }

        // If the provider returns no stream, the elvis below reports the file as broken.
        return resolver.openInputStream(uri)?.use { input ->
            ZipInputStream(input).use { zip ->
                // The manifest must be the first entry of the archive.
                val first = zip.nextEntry ?: throw DataPackageFailure("broken")
                if (first.name != "manifest.json") {
                    throw DataPackageFailure("broken")
                }
                // ZipInputStream reads only the current entry, so this bounds the manifest itself,
                // not the archive.
                val bytes = readLimited(zip, MAX_MANIFEST_BYTES)
                val dto = eidolonJson.decodeFromString(
                    DataPackageManifestDto.serializer(),
                    bytes.toString(Charsets.UTF_8),
                )
                val manifest = dto.toDomain()
                // A manifest with format 3 against FORMAT 2 is rejected as too new. Lower or equal
                // formats pass.
                if (manifest.format > FORMAT) {
                    throw DataPackageFailure("too_new")
                }
                if (manifest.categories.isEmpty()) {
                    throw DataPackageFailure("broken")
                }
                ManifestResult(displayName ?: "数据包", manifest)
            }
        } ?: throw DataPackageFailure("broken")
    }

    private data class ManifestResult(val name: String, val manifest: DataPackageManifest)

    /**
     * Reads at most limit bytes. The buffer has one extra slot, so overflow is detected without
     * reading the rest. With limit 65536, an entry of exactly 65536 bytes passes, while a
     * 65537-byte entry fills the buffer and fails as broken. The loop stops at end of stream or
     * when the buffer is full.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val buffer = ByteArray(limit + 1)
        var total = 0
        while (total < buffer.size) {
            val read = input.read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        if (total > limit) {
            throw DataPackageFailure("broken")
        }
        return buffer.copyOf(total)
    }

    private fun displayName(uri: Uri): String? = query(uri) { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    }

    private fun querySize(uri: Uri): Long? = query(uri) { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.SIZE)
        // A null SIZE column yields null, which callers treat as unknown, not as zero.
        if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else null
    }

    /**
     * Any exception from the provider, as well as a null cursor, becomes null, so name and size
     * lookups never fail the caller.
     */
    private fun <T> query(uri: Uri, read: (Cursor) -> T?): T? = runCatching {
        resolver.query(uri, null, null, null, null)?.use(read)
    }.getOrNull()

    private fun streamBody(uri: Uri, size: Long?) = object : RequestBody() {
        override fun contentType() = "application/zip".toMediaType()
        // -1 tells OkHttp the length is unknown.
        override fun contentLength() = size ?: -1L
        override fun writeTo(sink: BufferedSink) {
            // A fresh stream is opened on every write, so the body can be written more than once.
            resolver.openInputStream(uri)?.use { input -> sink.writeAll(input.source()) }
                ?: error("无法读取数据包")
        }
    }
}

/**
 * The newest manifest format this code accepts.
 */
private const val FORMAT = 2
private const val MAX_MANIFEST_BYTES = 64 * 1024
/**
 * 200 × 1024 × 1024 = 209,715,200 bytes, compared against the provider-reported Long size.
 */
private const val MAX_PACKAGE_BYTES = 200L * 1024 * 1024

/**
 * Server ApiError codes are matched first, then local DataPackageFailure codes, then whatever
 * message exists. An HTTP 413 status maps to the too-large text even without a code.
 */
internal fun Exception.packageError(): String {
    val apiError = this as? ApiError
    return when {
        apiError?.code == "too_large" || apiError?.status == 413 -> "数据包太大了（最大 200 MB），可以不带照片重新导出。"
        apiError?.code == "too_new" -> "这个数据包来自更新的版本，请先升级部署。"
        apiError?.code == "busy" -> "已经有一个数据包在导入或导出，请稍后再试。"
        apiError?.code == "used_up" -> {
            // The recovery-time clause is appended only when the server supplied retryAt.
            val until = apiError.retryAt?.let { untilText(it, Instant.now(), ZoneId.systemDefault()) }
            "今天的导入次数已经用完了（每天 3 次）${until?.let { "，$it 后恢复" } ?: ""}。"
        }
        apiError?.code == "broken" -> "这不是一个能用的数据包。"
        // Any code other than too_large and too_new, including broken, gets the unusable-package
        // text.
        this is DataPackageFailure -> when (code) {
            "too_large" -> "数据包太大了（最大 200 MB）。"
            "too_new" -> "这个数据包来自更新的版本，请先升级部署。"
            else -> "这不是一个能用的数据包。"
        }
        else -> apiError?.message ?: message ?: "操作失败"
    }
}
