/*
 * Checks the PasswordManager plugin through the web layer. saveAuthToken stores the token in the
 * "ellelin_password_manager" preferences under supabase_access_token, where the test reads it
 * back. getAutofillStatus then reports hasToken, and clearAuthToken removes the token. The other
 * tests show that an empty token rejects, and that openAutofillSettings starts the
 * request-set-autofill-service screen naming this package.
 */
package app.ellelin.mobile.plugins

import android.content.Context
import android.provider.Settings
import app.ellelin.mobile.standin.WebLayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordManagerPluginTest {

    @Test
    fun tokenIsSavedWhereThePasskeyActivityReadsItAndCleared() {
        val web = WebLayer.launch()
        val prefs = web.activity.getSharedPreferences("ellelin_password_manager", Context.MODE_PRIVATE)
        web.resolve("PasswordManager", "saveAuthToken", JSONObject().put("token", "jwt-1"))
        assertEquals("jwt-1", prefs.getString("supabase_access_token", null))
        val status = web.resolve("PasswordManager", "getAutofillStatus")
        // A token is present, while autofill is reported as not enabled here.
        assertEquals(true to false, status.getBoolean("hasToken") to status.getBoolean("isAutofillEnabled"))

        web.resolve("PasswordManager", "clearAuthToken")
        assertEquals(null, prefs.getString("supabase_access_token", null))
        assertEquals(false, web.resolve("PasswordManager", "getAutofillStatus").getBoolean("hasToken"))
    }

    @Test
    fun anEmptyTokenRejects() {
        // An empty string is rejected just like a missing token.
        assertEquals("token is required", WebLayer.launch().reject("PasswordManager", "saveAuthToken", JSONObject().put("token", "")))
    }

    @Test
    fun openAutofillSettingsAsksToSetThisPackageAsTheService() {
        val web = WebLayer.launch()
        web.resolve("PasswordManager", "openAutofillSettings")
        val started = shadowOf(web.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.action)
        // The data URI names this app's package as the service to set.
        assertEquals("package:app.ellelin.mobile", started.dataString)
    }
}
