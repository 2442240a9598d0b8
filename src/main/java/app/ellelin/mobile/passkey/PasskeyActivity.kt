/*
 * Acts as the screen the Android Credential Manager opens to create or use a passkey for a calling
 * app or site, working from the WebAuthn request JSON carried in its launch intent. onCreate picks
 * the create or get path from the intent action, and each path runs on an IO coroutine. Create
 * makes a P-256 key pair, saves it to the backend through SupabaseApiHelper, and returns a "none"
 * attestation. Get loads a saved key, signs the assertion and raises the stored sign count. Either
 * path ends with setResult and finish on the UI thread, and every failure returns RESULT_CANCELED.
 */
package app.ellelin.mobile.passkey

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import android.service.credentials.GetCredentialRequest
import android.util.Base64
import android.util.Log

import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.provider.PendingIntentHandler

import app.ellelin.mobile.ComponentLogger
import app.ellelin.mobile.OtlpLogger

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Activity launched by the Credential Manager framework when
 * the user selects a passkey creation or assertion request.
 *
 * Action [ACTION_CREATE] — generates an EC P-256 key pair, stores it in
 * Supabase, and returns a WebAuthn CreateCredential response.
 *
 * Action [ACTION_GET] — retrieves the matching passkey from Supabase,
 * signs the assertion with the stored private key, and returns a WebAuthn
 * GetCredential response.
 */
class PasskeyActivity : Activity() {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope. The IO dispatcher keeps
     * key generation and network calls off the main thread. onDestroy cancels whatever is still
     * running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val log: ComponentLogger = OtlpLogger.forTag("PasskeyActivity")

    companion object {
        const val ACTION_CREATE = "app.ellelin.mobile.passkey.CREATE"
        const val ACTION_GET    = "app.ellelin.mobile.passkey.GET"

        private const val EXTRA_REQUEST_JSON = "request_json"
        private const val EXTRA_ITEM_ID      = "item_id"

        // Builds the intent that the provider hands to the framework. The action picks the create
        // or get path in onCreate, and itemId, when given, lets the get path load one stored
        // secret directly.
        fun buildPendingIntent(
            context: Context,
            action: String,
            requestJson: String,
            itemId: String? = null,
        ): PendingIntent {
            val intent = Intent(context, PasskeyActivity::class.java).apply {
                this.action = action
                putExtra(EXTRA_REQUEST_JSON, requestJson)
                if (itemId != null) putExtra(EXTRA_ITEM_ID, itemId)
            }
            // The request code comes from action plus itemId, so ACTION_GET for item "a" and for
            // item "b" give distinct PendingIntents. FLAG_UPDATE_CURRENT then refreshes only the
            // matching one. FLAG_MUTABLE lets the framework add the request extras that the
            // handlers read later.
            return PendingIntent.getActivity(
                context,
                (action + (itemId ?: "")).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
        }
    }

    /**
     * Without request JSON, or with an unknown action, the activity cancels at once. Otherwise the
     * handler returns right away, and the activity stays open until its coroutine calls finish.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requestJson = intent.getStringExtra(EXTRA_REQUEST_JSON)
            ?: run { setResult(RESULT_CANCELED); finish(); return }

        when (intent.action) {
            ACTION_CREATE -> handleCreate(requestJson)
            ACTION_GET    -> handleGet(requestJson, intent.getStringExtra(EXTRA_ITEM_ID))
            else          -> { setResult(RESULT_CANCELED); finish() }
        }
    }

    // ── Create ────────────────────────────────────────────────────────────────

    private fun handleCreate(requestJson: String) {
        // Runs the whole create flow on the IO scope. The steps are: parse the request, make the
        // key, build authenticator data and attestation, save, and reply. The save happens before
        // the reply is built, so a failing save cancels the request instead of returning a
        // credential that has no stored key.
        scope.launch {
            try {
                // The backend access token is read from private preferences. Without it nothing
                // can be stored, so the request is cancelled.
                val accessToken = getSharedPreferences("ellelin_password_manager", MODE_PRIVATE)
                    .getString("supabase_access_token", null)
                    ?: run {
                        finishWithCancel(); return@launch
                    }

                val api = SupabaseApiHelper(accessToken)
                // optString returns an empty string for absent keys. rpName falls back to rpId and
                // userName falls back to displayName.
                val req = JSONObject(requestJson)
                val rp  = req.optJSONObject("rp") ?: JSONObject()
                val user = req.optJSONObject("user") ?: JSONObject()
                val rpId       = rp.optString("id")
                val rpName     = rp.optString("name", rpId)
                val userId     = user.optString("id")
                val userDisplay = user.optString("displayName")
                val userName    = user.optString("name", userDisplay)
                val challenge   = req.optString("challenge")

                Log.i("PasskeyActivity", "handleCreate: rpId=$rpId user=$userDisplay")
                log.info("handle create", mapOf("rpId" to rpId, "user" to userDisplay))

                // Generate P-256 key pair
                val kpg = KeyPairGenerator.getInstance("EC")
                // "secp256r1" is the curve that the COSE key below labels as crv 1 and alg -7
                // (ES256).
                kpg.initialize(ECGenParameterSpec("secp256r1"))
                val keyPair = kpg.generateKeyPair()

                // base64url-encode private key PKCS#8 bytes
                val privateKeyPkcs8 = Base64.encodeToString(
                    keyPair.private.encoded,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                )

                // Uncompressed public key point (0x04 || x32 || y32 = 65 bytes)
                val ecPublicKey = keyPair.public as ECPublicKey
                // BigInteger.toByteArray gives a signed big-endian value between 31 and 33 bytes
                // long, so each coordinate is brought to exactly 32 bytes before it is packed.
                val xBytes      = normalizeCoordinate(ecPublicKey.w.affineX.toByteArray())
                val yBytes      = normalizeCoordinate(ecPublicKey.w.affineY.toByteArray())
                // The result is the uncompressed SEC1 point: 0x04 at index 0, x at indices 1 to
                // 32, and y at indices 33 to 64. buildAuthenticatorData later splits x and y back
                // out of this array at those offsets.
                val publicKeyBytes = ByteArray(65).also { output ->
                    output[0] = 0x04.toByte()
                    xBytes.copyInto(output, destinationOffset = 1)
                    yBytes.copyInto(output, destinationOffset = 33)
                }
                val publicKeyB64 = Base64.encodeToString(
                    publicKeyBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                )

                // Generate credential ID (16 random bytes)
                val credentialIdBytes = ByteArray(16).also {
                    // The 16 random bytes become both the credential id in the reply and the
                    // credIdLen and credentialId fields of the authenticator data.
                    SecureRandom().nextBytes(it)
                }
                val credentialIdB64 = Base64.encodeToString(
                    credentialIdBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                )

                // Build WebAuthn-style clientDataJSON
                val origin = callerOrigin(intent.getParcelableExtra(
                    CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, CreateCredentialRequest::class.java)?.callingAppInfo)
                base64urlDecode(challenge)
                // The challenge is copied unchanged from the request as a base64url string, and
                // the origin comes from the calling app's info in the framework's create request.
                val clientDataJson = buildClientDataJSON("webauthn.create", challenge, origin)

                // Build attestation object (CBOR, "none" format)
                val authData = buildAuthenticatorData(rpId, credentialIdBytes, publicKeyBytes, 0u)
                // The authenticator data uses counter 0, which matches signCount 0 in the saved
                // record, so the first assertion reports 1.
                val attestationObject = buildAttestationObject(authData)

                // Store in Supabase
                api.savePasskey(
                    StoredPasskeyMeta(
                        itemId             = "",
                        credentialId       = credentialIdB64,
                        userDisplayName    = userDisplay,
                        rpId               = rpId,
                        rpName             = rpName,
                        privateKeyPkcs8    = privateKeyPkcs8,
                        userHandle         = userId,
                        signCount          = 0,
                        publicKeyB64,
                    ),
                )

                // Assemble WebAuthn PublicKeyCredential JSON response
                val responseJson = JSONObject().apply {
                    // id and rawId both carry the base64url credential id. The response binary
                    // fields use the same URL-safe, unpadded, unwrapped encoding.
                    put("id", credentialIdB64)
                    put("rawId", credentialIdB64)
                    put("type", "public-key")
                    put("response", JSONObject().apply {
                        put("clientDataJSON", Base64.encodeToString(
                            clientDataJson, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                        put("attestationObject", Base64.encodeToString(
                            attestationObject, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                    })
                }.toString()

                val result = Intent()
                // PendingIntentHandler puts the credential response into the result intent in the
                // form the Credential Manager reads back when the activity finishes.
                PendingIntentHandler.setCreateCredentialResponse(
                    result,
                    CreatePublicKeyCredentialResponse(responseJson),
                )
                Log.i("PasskeyActivity", "handleCreate: success credentialId=$credentialIdB64")
                log.info("create success", mapOf("credentialId" to credentialIdB64, "rpId" to rpId))
                // setResult and finish run on the main thread because this code is on an IO
                // worker.
                runOnUiThread {
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            } catch (e: Exception) {
                // Any exception in the flow cancels the request, including bad JSON, key errors,
                // save failures and a missing calling app.
                Log.e("PasskeyActivity", "handleCreate error: ${e.message}", e)
                log.error("create error", e)
                finishWithCancel()
            }
        }
    }

    // ── Get ───────────────────────────────────────────────────────────────────

    private fun handleGet(requestJson: String, itemId: String?) {
        // Runs the assertion flow on the IO scope: find the key, build the client data and
        // authenticator data, sign, raise the stored count, and reply.
        scope.launch {
            try {
                val accessToken = getSharedPreferences("ellelin_password_manager", MODE_PRIVATE)
                    .getString("supabase_access_token", null)
                    ?: run {
                        finishWithCancel(); return@launch
                    }

                val api = SupabaseApiHelper(accessToken)
                val req = JSONObject(requestJson)
                val rpId      = req.optString("rpId")
                val challenge = req.optString("challenge")

                Log.i("PasskeyActivity", "handleGet: rpId=$rpId itemId=$itemId")
                log.info("handle get", mapOf("rpId" to rpId, "itemId" to (itemId ?: "")))

                // Find the matching passkey
                val credentials = if (itemId != null) {
                    // A known itemId loads exactly that secret. Without one, all passkeys for rpId
                    // are fetched and the first is used.
                    val secret = api.getSecretById(itemId)
                    if (secret != null) {
                        listOf(StoredPasskeyMeta.fromSecret(itemId, secret))
                    } else emptyList()
                } else {
                    api.fetchPasskeys(rpId)
                }

                // When nothing matches, the request is cancelled and no signature is produced.
                val meta = credentials.firstOrNull() ?: run {
                    Log.w("PasskeyActivity", "handleGet: no passkey found for rpId=$rpId")
                    finishWithCancel()
                    return@launch
                }

                // Build clientDataJSON
                val origin     = callerOrigin(intent.getParcelableExtra(
                    CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest::class.java)?.callingAppInfo)
                // Uses the "webauthn.get" type and the origin from the framework's get request.
                val clientData = buildClientDataJSON("webauthn.get", challenge, origin)

                // Build authenticator data (assertion — no attestedCredData)
                val signCount   = meta.signCount + 1
                // The new count is the stored count plus one, so a stored 4 is sent as 5. The same
                // value is saved afterwards.
                val authenticatorData = buildAssertionAuthenticatorData(rpId, signCount.toUInt())

                // Reconstruct private key from PKCS#8 DER bytes
                val pkcs8Bytes = base64urlDecode(meta.privateKeyPkcs8)
                val keySpec    = PKCS8EncodedKeySpec(pkcs8Bytes)
                // Rebuilds the private key from the base64url PKCS#8 text that handleCreate saved.
                val privateKey = KeyFactory.getInstance("EC").generatePrivate(keySpec)

                // Sign: authenticatorData || sha256(clientDataJSON)
                val clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientData)
                // The signed message is the 37-byte authenticator data followed by the 32-byte
                // SHA-256 of the client data JSON.
                val message = authenticatorData + clientDataHash
                // SHA256withECDSA hashes the message itself and returns a DER-encoded ECDSA
                // signature.
                val sig = Signature.getInstance("SHA256withECDSA").apply {
                    initSign(privateKey)
                    update(message)
                }.sign()

                // Update sign count in storage
                val storedSecret = api.getSecretById(meta.itemId)
                // The secret is fetched again so updateSignCount gets the current stored value. If
                // it is gone, the count is not saved, but the assertion is still returned.
                if (storedSecret != null) {
                    api.updateSignCount(meta.itemId, storedSecret, signCount)
                }

                val responseJson = JSONObject().apply {
                    put("id", meta.credentialId)
                    put("rawId", meta.credentialId)
                    put("type", "public-key")
                    put("response", JSONObject().apply {
                        put("authenticatorData", Base64.encodeToString(
                            authenticatorData, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                        put("clientDataJSON", Base64.encodeToString(
                            clientData, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                        put("signature", Base64.encodeToString(
                            sig, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                        // userHandle is sent exactly as it was stored, which is the user id string
                        // from the create request.
                        put("userHandle", meta.userHandle)
                    })
                }.toString()

                val result = Intent()
                // Wraps the assertion JSON as a PublicKeyCredential inside a GetCredentialResponse
                // for the framework.
                PendingIntentHandler.setGetCredentialResponse(
                    result,
                    GetCredentialResponse(
                        PublicKeyCredential(responseJson)
                    ),
                )
                Log.i("PasskeyActivity", "handleGet: success credentialId=${meta.credentialId}")
                log.info("get success", mapOf("credentialId" to meta.credentialId, "rpId" to rpId))
                runOnUiThread {
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            } catch (e: Exception) {
                Log.e("PasskeyActivity", "handleGet error: ${e.message}", e)
                log.error("get error", e)
                finishWithCancel()
            }
        }
    }

    /**
     * Cancelling the scope stops any handler still running when the activity is destroyed.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Shared by every early exit and error path, so a request always ends with RESULT_CANCELED set
     * on the main thread.
     */
    private fun finishWithCancel() {
        runOnUiThread {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    // ── WebAuthn data builders ────────────────────────────────────────────────

    /**
     * The origin of the app that asked, as the framework names it: the page's origin when a
     * browser the system trusts gives one, else the app's own `android:apk-key-hash:` origin.
     */
    private fun callerOrigin(caller: CallingAppInfo?): String {
        // A missing caller throws IllegalArgumentException here, which the handler's catch turns
        // into a cancel. Otherwise the fallback origin is the SHA-256 of the first signing
        // certificate, encoded as unpadded base64url.
        requireNotNull(caller) { "the request names no calling app" }
        return caller.origin ?: "android:apk-key-hash:" + Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(caller.signingInfo.apkContentsSigners[0].toByteArray()),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    /**
     * Builds the client data JSON by hand with a fixed key order of type, challenge and origin.
     * The exact bytes returned are both sent and hashed for signing.
     */
    private fun buildClientDataJSON(type: String, challengeB64: String, origin: String): ByteArray {
        // Escape values so request fields cannot alter the JSON structure
        fun esc(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")
        // Backslashes are escaped before quotes, so a"b becomes a\"b. Reversing the order would
        // double the backslash added for the quote.
        val json = """{"type":"${esc(type)}","challenge":"${esc(challengeB64)}","origin":"${esc(origin)}"}"""
        return json.toByteArray(Charsets.UTF_8)
    }

    /** Authenticator data for create (includes attested credential data). */
    private fun buildAuthenticatorData(
        rpId: String,
        credentialIdBytes: ByteArray,
        publicKeyUncompressed: ByteArray,
        counter: UInt,
    ): ByteArray {
        // The layout is rpIdHash (32 bytes), flags (1), counter (4), aaguid (16), credIdLen (2),
        // credentialId and then the COSE key. With a 16-byte id and a 77-byte key this totals 148
        // bytes.
        val rpIdHash      = MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray(Charsets.UTF_8))
        // 0x45 combines user present (0x01), user verified (0x04) and attested data included
        // (0x40).
        val flags         = byteArrayOf(0x45) // UP | UV | AT
        // ByteBuffer writes big-endian, so counter 1 becomes 00 00 00 01.
        val counterBytes  = ByteBuffer.allocate(4).putInt(counter.toInt()).array()
        val aaguid        = ByteArray(16) // zeros
        val credIdLen     = ByteBuffer.allocate(2).putShort(credentialIdBytes.size.toShort()).array()

        // CBOR-encode the COSE_Key for the public key (P-256)
        val coseKey = buildCborCoseKey(
            x = publicKeyUncompressed.copyOfRange(1, 33),
            y = publicKeyUncompressed.copyOfRange(33, 65),
        )

        // Kotlin ByteArray plus concatenates, so the pieces appear in exactly this order.
        return rpIdHash + flags + counterBytes + aaguid + credIdLen + credentialIdBytes + coseKey
    }

    /** Authenticator data for assertion (no attested credential data). */
    private fun buildAssertionAuthenticatorData(rpId: String, counter: UInt): ByteArray {
        // Uses the same rpIdHash and counter encoding as creation but has no attested data, so the
        // result is always 32 + 1 + 4 = 37 bytes.
        val rpIdHash     = MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray(Charsets.UTF_8))
        val flags        = byteArrayOf(0x05) // UP | UV, no AT
        val counterBytes = ByteBuffer.allocate(4).putInt(counter.toInt()).array()
        return rpIdHash + flags + counterBytes
    }

    /** Builds a CBOR attestation object for the "none" format. */
    private fun buildAttestationObject(authData: ByteArray): ByteArray {
        // CBOR map: { "fmt": "none", "attStmt": {}, "authData": <bytes> }
        val buf = mutableListOf<Byte>()
        // 0xa3 opens a CBOR map with three entries. Each key is followed directly by its value.
        buf += 0xa3.toByte()                          // map(3)
        // This calls the class's own plus operator, which appends in place, so the bytes are not
        // lost as a discarded new list.
        buf + cborText("fmt")
        buf + cborText("none")
        buf + cborText("attStmt")
        buf += 0xa0.toByte()                          // map(0) — empty
        buf + cborText("authData")
        buf + cborBytes(authData)
        return buf.toByteArray()
    }

    /** Encodes a P-256 public key as a COSE_Key CBOR map. */
    private fun buildCborCoseKey(x: ByteArray, y: ByteArray): ByteArray {
        // 0xa5 opens a five-entry map. CBOR writes a negative integer -1-n as 0x20+n, so 0x20 is
        // -1, 0x21 is -2, 0x22 is -3 and 0x26 is -7.
        val buf = mutableListOf<Byte>()
        buf += 0xa5.toByte() // map(5)
        buf += 0x01; buf += 0x02                         // 1: 2  (kty: EC2)
        // Pairs key 3 with value -7, the ES256 algorithm.
        buf += 0x03; buf += 0x26.toByte()                // 3: -7 (alg: ES256 = -7)
        buf += 0x20; buf += 0x01                         // -1: 1  (crv: P-256)
        // Keys -2 and -3 hold the 32-byte x and y coordinates, each written as a byte string
        // headed by 0x58 0x20.
        buf += 0x21.toByte()                              // -2: x
        buf + cborBytes(x)
        buf += 0x22.toByte()                              // -3: y
        buf + cborBytes(y)
        return buf.toByteArray()
    }

    /** Appends the bytes to this list in place. */
    private operator fun MutableList<Byte>.plus(bytes: List<Byte>) {
        // Being a class member, this plus takes precedence over the standard library's plus for
        // collections inside this class, and it returns Unit instead of a new list.
        addAll(bytes)
    }

    /**
     * Text shorter than 24 bytes gets one header byte 0x60+length, so "fmt" becomes 0x63. Longer
     * text gets 0x78 and a one-byte length, which covers lengths up to 255.
     */
    private fun cborText(s: String): List<Byte> {
        val bytes = s.toByteArray(Charsets.UTF_8)
        return if (bytes.size < 24) listOf((0x60 + bytes.size).toByte()) + bytes.toList()
        else listOf(0x78.toByte(), bytes.size.toByte()) + bytes.toList()
    }

    /**
     * Uses the same scheme with major type 2. The 148-byte authData is headed 0x58 0x94, and a
     * 32-byte coordinate is headed 0x58 0x20.
     */
    private fun cborBytes(b: ByteArray): List<Byte> {
        return if (b.size < 24) listOf((0x40 + b.size).toByte()) + b.toList()
        else listOf(0x58.toByte(), b.size.toByte()) + b.toList()
    }

    /** Normalizes EC coordinate BigInteger bytes to exactly 32 bytes. */
    private fun normalizeCoordinate(bytes: ByteArray): ByteArray = when {
        // A 33-byte array with a leading 0x00 is a sign byte added when the top bit is set, and it
        // is dropped. Shorter arrays are left-padded with zeros, so 31 bytes gain one 0x00 in
        // front.
        bytes.size == 32    -> bytes
        bytes.size == 33 && bytes[0] == 0.toByte() -> bytes.copyOfRange(1, 33)
        bytes.size < 32     -> ByteArray(32 - bytes.size) + bytes
        else                -> bytes.copyOfRange(bytes.size - 32, bytes.size)
    }

    /**
     * Converts base64url to standard base64 and restores padding before decoding.
     */
    private fun base64urlDecode(s: String): ByteArray {
        val padded = s.replace('-', '+').replace('_', '/').let {
            val m = it.length % 4
            // A remainder of 2 needs "==" and a remainder of 3 needs "=". For example, a
            // 22-character id for 16 bytes gets "==".
            if (m == 2) "$it==" else if (m == 3) "$it=" else it
        }
        return Base64.decode(padded, Base64.DEFAULT)
    }
}
