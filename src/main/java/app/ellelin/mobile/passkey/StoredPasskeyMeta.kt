package app.ellelin.mobile.passkey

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
)
