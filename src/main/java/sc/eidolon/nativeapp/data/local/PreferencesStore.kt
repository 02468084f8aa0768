/*
 * Keeps app settings and account data in a Preferences DataStore reached through the context. Each
 * read takes one snapshot of the data flow, and each write runs inside an edit transaction. The
 * server URL, user, push flag and outfit choices are stored as plain values. Own keys, the access
 * client secret and the basic-auth password go through SecureStore encryption before they are
 * written and through decryption after they are read. Readers of encrypted values delete the
 * stored entry when it fails to decrypt, so later reads return null instead of failing again.
 */
package sc.eidolon.nativeapp.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnKeysRules

class PreferencesStore(
    private val context: Context,
    private val secure: SecureStore,
) {
    /**
     * Fixed keys are shared values, while the two functions build per-account key names each time
     * they are called.
     */
    private object Keys {
        val serverUrl = stringPreferencesKey("server_url")
        val userId = stringPreferencesKey("user_id")
        val accountName = stringPreferencesKey("account_name")
        val pushEnabled = booleanPreferencesKey("push_enabled")
        val accessClientId = stringPreferencesKey("access_client_id")
        val accessClientSecret = stringPreferencesKey("access_client_secret")
        val basicAuthUsername = stringPreferencesKey("basic_auth_username")
        val basicAuthPassword = stringPreferencesKey("basic_auth_password")

        /**
         * Builds the key name from authority and user ID, e.g. authority "a" and user "u" give
         * "own_keys.a.u".
         */
        fun ownKeys(authority: String, userId: String) =
            stringPreferencesKey("own_keys.$authority.$userId")

        /**
         * Adds the character ID to the key name, e.g. ("a", "u", "c") gives "outfit.a.u.c", so
         * each character under one account keeps its own entry.
         */
        fun outfit(authority: String, userId: String, characterId: String) =
            stringPreferencesKey("outfit.$authority.$userId.$characterId")
    }

    /**
     * first() returns the current stored value once and does not keep watching for later changes.
     */
    suspend fun serverUrl(): String? = context.eidolonDataStore.data.first()[Keys.serverUrl]

    /**
     * A null value removes the entry, so serverUrl() reads null again.
     */
    suspend fun setServerUrl(value: String?) {
        context.eidolonDataStore.edit { preferences ->
            if (value == null) {
                preferences.remove(Keys.serverUrl)
            } else {
                preferences[Keys.serverUrl] = value
            }
        }
    }

    suspend fun userId(): String? = context.eidolonDataStore.data.first()[Keys.userId]

    suspend fun accountName(): String? = context.eidolonDataStore.data.first()[Keys.accountName]

    /**
     * Returns false when the flag has never been stored.
     */
    suspend fun pushEnabled(): Boolean =
        context.eidolonDataStore.data.first()[Keys.pushEnabled] ?: false

    suspend fun setPushEnabled(value: Boolean) {
        context.eidolonDataStore.edit { preferences ->
            preferences[Keys.pushEnabled] = value
        }
    }

    /**
     * Both fields are written in one edit, so a reader never sees the new user ID paired with the
     * previous account name.
     */
    suspend fun setUser(userId: String, name: String) {
        context.eidolonDataStore.edit { preferences ->
            preferences[Keys.userId] = userId
            preferences[Keys.accountName] = name
        }
    }

    suspend fun clearUser() {
        context.eidolonDataStore.edit { preferences ->
            preferences.remove(Keys.userId)
            preferences.remove(Keys.accountName)
        }
    }

    suspend fun outfit(authority: String, userId: String, characterId: String): String? {
        return context.eidolonDataStore.data.first()[Keys.outfit(authority, userId, characterId)]
    }

    /**
     * A null outfitId removes the saved choice instead of storing an empty value.
     */
    suspend fun setOutfit(authority: String, userId: String, characterId: String, outfitId: String?) {
        context.eidolonDataStore.edit { preferences ->
            val key = Keys.outfit(authority, userId, characterId)
            if (outfitId == null) {
                preferences.remove(key)
            } else {
                preferences[key] = outfitId
            }
        }
    }

    /**
     * The stored value is OwnKeysRules.encode output that was then encrypted, so this read
     * decrypts first and decodes second.
     */
    suspend fun ownKeys(authority: String, userId: String): OwnKeysRequest? {
        val key = Keys.ownKeys(authority, userId)
        val encrypted = context.eidolonDataStore.data.first()[key] ?: return null
        // A stored entry that can't be decrypted or decoded is removed.
        return secure.decrypt(encrypted)?.let(OwnKeysRules::decode) ?: null.also {
            // null.also yields null after the removal, so the caller gets the same result as when
            // nothing was stored.
            clearOwnKeys(authority, userId)
        }
    }

    suspend fun setOwnKeys(authority: String, userId: String, keys: OwnKeysRequest) {
        // If encryption fails, error() throws IllegalStateException before any edit, so previously
        // stored keys stay in place.
        val encrypted = secure.encrypt(OwnKeysRules.encode(keys))
            ?: error("这个设备无法保存自带密钥")
        context.eidolonDataStore.edit { preferences ->
            preferences[Keys.ownKeys(authority, userId)] = encrypted
        }
    }

    suspend fun clearOwnKeys(authority: String, userId: String) {
        context.eidolonDataStore.edit { preferences ->
            preferences.remove(Keys.ownKeys(authority, userId))
        }
    }

    /**
     * Only the secret is encrypted, and the client ID is kept as plain text. If either entry is
     * missing, this returns null without clearing anything. A decryption failure wipes both
     * entries.
     */
    suspend fun accessCredentials(): AccessCredentials? {
        val preferences = context.eidolonDataStore.data.first()
        val clientId = preferences[Keys.accessClientId] ?: return null
        val clientSecret = preferences[Keys.accessClientSecret] ?: return null
        return secure.decrypt(clientSecret)?.let { secret ->
            AccessCredentials(clientId, secret)
        } ?: run {
            // Removes the client ID along with the secret so no half pair is left behind.
            clearAccessCredentials()
            null
        }
    }

    suspend fun setAccessCredentials(credentials: AccessCredentials) {
        // Fails by throwing before writing, so an earlier stored pair stays in place.
        val encryptedSecret = secure.encrypt(credentials.clientSecret)
            ?: error("这个设备无法保存访问凭证")
        context.eidolonDataStore.edit { preferences ->
            preferences[Keys.accessClientId] = credentials.clientId
            preferences[Keys.accessClientSecret] = encryptedSecret
        }
    }

    suspend fun clearAccessCredentials() {
        context.eidolonDataStore.edit { preferences ->
            preferences.remove(Keys.accessClientId)
            preferences.remove(Keys.accessClientSecret)
        }
    }

    /**
     * Follows the same pattern as accessCredentials, with a plain username and an encrypted
     * password.
     */
    suspend fun basicAuthCredentials(): BasicAuthCredentials? {
        val preferences = context.eidolonDataStore.data.first()
        val username = preferences[Keys.basicAuthUsername] ?: return null
        val password = preferences[Keys.basicAuthPassword] ?: return null
        return secure.decrypt(password)?.let { decryptedPassword ->
            BasicAuthCredentials(username, decryptedPassword)
        } ?: run {
            // Clears both entries, so the next call returns null at the username check.
            clearBasicAuthCredentials()
            null
        }
    }

    suspend fun setBasicAuthCredentials(credentials: BasicAuthCredentials) {
        val encryptedPassword = secure.encrypt(credentials.password)
            ?: error("这个设备无法保存访问凭证")
        context.eidolonDataStore.edit { preferences ->
            preferences[Keys.basicAuthUsername] = credentials.username
            preferences[Keys.basicAuthPassword] = encryptedPassword
        }
    }

    suspend fun clearBasicAuthCredentials() {
        context.eidolonDataStore.edit { preferences ->
            preferences.remove(Keys.basicAuthUsername)
            preferences.remove(Keys.basicAuthPassword)
        }
    }
}
