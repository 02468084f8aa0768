package sc.eidolon.nativeapp.data.repo

import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.model.OutfitCard
import sc.eidolon.nativeapp.model.Stand

class OutfitRepository(private val api: EidolonApi) {
    /**
     * An empty list rather than an error when the stand has no outfits endpoint.
     */
    suspend fun list(stand: Stand): List<OutfitCard> {
        // A null outfitsUrl means no request is made; otherwise the URL goes unchanged to the API.
        val url = stand.outfitsUrl ?: return emptyList()
        return api.outfits(url)
    }
}
