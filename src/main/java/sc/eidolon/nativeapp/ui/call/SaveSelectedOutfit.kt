package sc.eidolon.nativeapp.ui.call

import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.model.Outfit

internal suspend fun saveSelectedOutfit(container: AppContainer, characterId: String, outfit: Outfit) {
    // Nothing is stored while no user is signed in.
    val uid = container.preferences.userId() ?: return
    // Only the outfit id is stored, keyed by user and character.
    container.outfitStore.save(uid, characterId, outfit.id)
}
