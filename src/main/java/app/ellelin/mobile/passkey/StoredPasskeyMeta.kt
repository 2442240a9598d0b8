package app.ellelin.mobile.passkey

import org.json.JSONObject

/**
 * A stored passkey: [itemId] is the storage row, [privateKeyPkcs8] the base64url PKCS#8 private
 * key, [publicKeyB64] the base64url uncompressed P-256 point (kept only when the key is created).
 */
data class StoredPasskeyMeta(
    val itemId: String,
    val credentialId: String,
    val userDisplayName: String,
    val rpId: String,
    val rpName: String,
    val privateKeyPkcs8: String,
    val userHandle: String,
    val signCount: Int,
    val publicKeyB64: String = "",
) {
    companion object {
        /** The passkey stored in row [itemId] as [secret] (the JSON that [SupabaseApiHelper] stores). */
        fun fromSecret(itemId: String, secret: JSONObject) = StoredPasskeyMeta(
            itemId             = itemId,
            credentialId       = secret.optString("credentialId"),
            userDisplayName    = secret.optString("userDisplayName"),
            rpId               = secret.optString("rpId"),
            rpName             = secret.optString("rpName"),
            privateKeyPkcs8    = secret.optString("privateKeyJwk"),
            userHandle         = secret.optString("userHandle"),
            signCount          = secret.optInt("signCount", 0),
        )
    }
}
