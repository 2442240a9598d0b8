/*
 * Drives PasskeyActivity the way Credential Manager would. It builds the activity's pending
 * intent, attaches the framework request that names the calling app, runs the activity and unpacks
 * the result into WebAuthn registration or authentication JSON. The tests then check that output
 * on their own: they decode the attestation CBOR and read fields at fixed authenticator-data
 * offsets. They also rebuild the P-256 public key from the stored passkey and verify the ECDSA
 * signature. Each origin is checked against either the site, for a browser caller, or an
 * apk-key-hash origin derived from the caller's signing certificate. Passkeys and sign counts are
 * read from the account's stored rows, so signIn must come before create or get.
 */
package app.ellelin.mobile.passkey

import android.app.Activity
import android.content.Intent
import android.credentials.CreateCredentialResponse as FrameworkCreateResponse
import android.credentials.CredentialOption
import android.credentials.GetCredentialResponse as FrameworkGetResponse
import android.content.pm.Signature as AppSignature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import android.service.credentials.GetCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.PublicKeyCredential
import app.ellelin.mobile.standin.StandInServer
import app.ellelin.mobile.standin.WebLayer
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasskeyActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Creation options for relying party shop.example, including a user entry and a challenge.
     */
    private val creation = JSONObject()
        .put("rp", JSONObject().put("id", "shop.example").put("name", "Shop"))
        .put("user", JSONObject().put("id", "dXNlci0x").put("name", "ada").put("displayName", "Ada"))
        .put("challenge", "Y3JlYXRlLWNoYWxsZW5nZQ").toString()

    /** Signs in as the web app does: the token is saved through the PasswordManager plugin. */
    private fun signIn(): StandInServer.Account {
        val account = StandInServer.createAccount("passkey-token")
        WebLayer.launch().resolve("PasswordManager", "saveAuthToken", JSONObject().put("token", "passkey-token"))
        return account
    }

    /** An app signed with the key [name], and the origin that key gives it. */
    private fun appSignedBy(name: String) = CallingAppInfo("example.$name", SigningInfo().also { shadowOf(it).setSignatures(arrayOf(AppSignature(name.toByteArray()))) })
    /**
     * The expected origin for an app caller is the prefix followed by the unpadded base64url
     * SHA-256 of its signature bytes.
     */
    private fun keyOrigin(name: String) = "android:apk-key-hash:" + Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(name.toByteArray()))
    /**
     * Decodes clientDataJSON from base64url and returns its origin field.
     */
    private fun origin(credential: JSONObject) = JSONObject(String(b64(credential.getJSONObject("response").getString("clientDataJSON")))).getString("origin")
    /**
     * This caller passes an explicit origin, so its assertions must carry the site's origin.
     */
    private val browser = CallingAppInfo("example.browser", SigningInfo(), "https://shop.example")

    /** Runs PasskeyActivity from the intent Credential Manager fires for [caller]; returns its result. */
    private fun run(action: String, request: String, itemId: String? = null, caller: CallingAppInfo = browser): Pair<Int, Intent?> {
        // savedIntent exposes the Intent that the pending intent would launch.
        val intent = shadowOf(PasskeyActivity.buildPendingIntent(app, action, request, itemId)).savedIntent
        // The framework adds its request, which names the app that asked.
        if (action == PasskeyActivity.ACTION_CREATE) {
            intent.putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, CreateCredentialRequest(caller, PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, Bundle()))
        } else {
            val option = CredentialOption.Builder(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, Bundle(), Bundle()).build()
            intent.putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest(caller, listOf(option)))
        }
        // setup() drives the activity to resumed. The activity finishes later, so the helper waits
        // for isFinishing before reading the result.
        val activity = Robolectric.buildActivity(PasskeyActivity::class.java, intent).setup().get()
        WebLayer.await("PasskeyActivity to finish") { activity.takeIf { it.isFinishing } }
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
    }

    private fun create(caller: CallingAppInfo = browser): JSONObject {
        val (code, result) = run(PasskeyActivity.ACTION_CREATE, creation, caller = caller)
        assertEquals(Activity.RESULT_OK, code)
        // The framework response wraps the androidx data bundle, which createFrom turns back into
        // a typed response.
        val framework = result!!.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, FrameworkCreateResponse::class.java)!!
        val response = CreateCredentialResponse.createFrom(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, framework.data)
        return JSONObject((response as CreatePublicKeyCredentialResponse).registrationResponseJson)
    }

    private fun get(request: String, itemId: String? = null, caller: CallingAppInfo = browser): JSONObject {
        val (code, result) = run(PasskeyActivity.ACTION_GET, request, itemId, caller)
        assertEquals(Activity.RESULT_OK, code)
        val framework = result!!.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, FrameworkGetResponse::class.java)!!
        val credential = Credential.createFrom(framework.credential.type, framework.credential.data) as PublicKeyCredential
        return JSONObject(credential.authenticationResponseJson)
    }

    @Test
    fun createStoresANewKeyAndAnswersWithANoneAttestation() {
        val account = signIn()
        // The shop's own app asks: the origin is its signing key's, not the site's.
        val created = create(caller = appSignedBy("shop"))
        assertEquals(keyOrigin("shop"), origin(created))

        // The attestation object is a CBOR map with exactly three keys.
        val attestation = Cbor(b64(created.getJSONObject("response").getString("attestationObject"))).read() as Map<*, *>
        assertEquals(setOf("fmt", "attStmt", "authData"), attestation.keys)
        assertEquals("none" to emptyMap<Any, Any>(), attestation["fmt"] to attestation["attStmt"])
        val authData = attestation["authData"] as ByteArray
        // Bytes 0–31 of authData are the rpIdHash, the SHA-256 of the relying party id.
        assertArrayEquals(sha256("shop.example".toByteArray()), authData.copyOfRange(0, 32))
        // 32 bytes of rpIdHash, 1 of flags, 4 of sign count, 16 of AAGUID and a 2-byte length
        // bring the offset to 55. The credential id then fills bytes 55–70, and the COSE key
        // starts at 71.
        assertArrayEquals(b64(created.getString("id")), authData.copyOfRange(55, 71))

        val secret = account.passkeys.values.single().getJSONObject("secret")
        // The sign count starts at 0 on creation.
        assertEquals(listOf(created.getString("id"), "shop.example", "Ada", 0), listOf(secret.getString("credentialId"), secret.getString("rpId"), secret.getString("userDisplayName"), secret.getInt("signCount")))
        val cose = Cbor(authData.copyOfRange(71, authData.size)).read() as Map<*, *>
        // COSE label -2 holds the x coordinate. The stored key is an uncompressed point (0x04,
        // then x, then y), so its bytes 1–32 are x.
        assertArrayEquals(b64(secret.getString("publicKey")).copyOfRange(1, 33), cose[-2L] as ByteArray)
    }

    @Test
    fun getSignsWithTheStoredKeyAndCountsEachUse() {
        val account = signIn()
        create()
        val row = account.passkeys.values.single()
        val request = JSONObject().put("rpId", "shop.example").put("challenge", "Z2V0LWNoYWxsZW5nZQ").toString()

        val assertion = get(request).getJSONObject("response")
        val authenticatorData = b64(assertion.getString("authenticatorData"))
        val clientData = b64(assertion.getString("clientDataJSON"))
        // The challenge is echoed unchanged, and a browser caller's origin is the site's.
        assertEquals(listOf("webauthn.get", "Z2V0LWNoYWxsZW5nZQ", "https://shop.example"), JSONObject(String(clientData)).let { c -> listOf("type", "challenge", "origin").map(c::getString) })
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey(b64(row.getJSONObject("secret").getString("publicKey"))))
            // A WebAuthn assertion signature covers authenticatorData followed by the SHA-256 of
            // clientDataJSON.
            update(authenticatorData + sha256(clientData))
        }
        assertTrue(verifier.verify(b64(assertion.getString("signature"))))
        // Each assertion raises the count by one: it is 1 here and 2 after the next get.
        assertEquals(1, row.getJSONObject("secret").getInt("signCount"))

        // Another app naming the shop gets an assertion only for its own origin, which the shop's server refuses.
        assertEquals(keyOrigin("other"), origin(get(request, itemId = row.getString("id"), caller = appSignedBy("other"))))
        assertEquals(2, row.getJSONObject("secret").getInt("signCount"))
    }

    @Test
    fun withoutATokenOrAPasskeyForTheRelyingPartyTheRequestIsCancelled() {
        // Before signIn, a create request ends as cancelled.
        StandInServer.install()
        assertEquals(Activity.RESULT_CANCELED, run(PasskeyActivity.ACTION_CREATE, creation).first)
        signIn()
        // Once signed in, a get for a relying party with no stored passkey is also cancelled.
        val other = JSONObject().put("rpId", "other.example").put("challenge", "Y2g").toString()
        assertEquals(Activity.RESULT_CANCELED, run(PasskeyActivity.ACTION_GET, other).first)
    }

    /**
     * The URL-safe decoder accepts the unpadded values used in WebAuthn JSON.
     */
    private fun b64(text: String) = Base64.getUrlDecoder().decode(text)

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Rebuilds a secp256r1 key from a 65-byte uncompressed point: x is bytes 1–32 and y is bytes
     * 33–64.
     */
    private fun publicKey(point: ByteArray) = KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(
            ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))),
            AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java),
        ),
    )

    /** Reads the CBOR that WebAuthn uses here: integers, byte and text strings, maps. */
    private class Cbor(bytes: ByteArray) {
        private val input = DataInputStream(ByteArrayInputStream(bytes))

        fun read(): Any {
            // The top three bits hold the major type and the low five hold the argument. For
            // example, head 0x58 is major type 2 (byte string) with info 24, so one more byte
            // gives the length.
            val head = input.readUnsignedByte()
            val info = head and 0x1f
            // Info 24 reads one extra byte and 25 reads two. Values below 24 are the argument
            // itself.
            val n = when (info) { 24 -> input.readUnsignedByte().toLong(); 25 -> input.readUnsignedShort().toLong(); else -> info.toLong() }
            return when (head shr 5) {
                0 -> n
                // A negative integer is -1 - n. For example, 0x21 has n = 1 and gives -2, the COSE
                // x-coordinate label.
                1 -> -1 - n
                2 -> ByteArray(n.toInt()).also { input.readFully(it) }
                3 -> String(ByteArray(n.toInt()).also { input.readFully(it) })
                // A map reads n pairs, with each key read before its value. If a key appears
                // twice, the later pair wins.
                5 -> (0 until n).associate { read() to read() }
                else -> error("unexpected CBOR type $head")
            }
        }
    }
}
