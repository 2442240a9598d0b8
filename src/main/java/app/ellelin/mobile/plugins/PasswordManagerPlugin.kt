/*
 * Manages an authentication token kept in app-private shared preferences and reports the system
 * autofill state to the web layer. saveAuthToken writes the token, clearAuthToken removes it and
 * getAutofillStatus reads it back as a boolean. All three use the same preferences file name and
 * key, so those strings must stay identical across them. openAutofillSettings sends the user to
 * the system screen for choosing an autofill service, with a fallback screen if that cannot be
 * opened. Every method resolves with a small result object or rejects with the exception message.
 */
package app.ellelin.mobile.plugins

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.autofill.AutofillManager
import app.ellelin.mobile.ComponentLogger
import app.ellelin.mobile.OtlpLogger
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

private const val TAG = "PasswordManagerPlugin"

/**
 * Capacitor plugin para gestión de token de autenticación y estado del Autofill Service.
 * Permite guardar el token JWT de Supabase en SharedPreferences.
 */
@CapacitorPlugin(name = "PasswordManager")
class PasswordManagerPlugin : Plugin() {

    private val log: ComponentLogger = OtlpLogger.forTag(TAG)

    /**
     * Guarda el token JWT de Supabase en SharedPreferences.
     *
     * Parámetro: token (String, requerido)
     */
    @PluginMethod
    fun saveAuthToken(call: PluginCall) {
        val token = call.getString("token")
        // Both a missing and an empty token are rejected before anything is written.
        if (token.isNullOrEmpty()) {
            call.reject("token is required")
            return
        }

        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the call resolves before the write is known to have reached storage.
            context.getSharedPreferences("ellelin_password_manager", Context.MODE_PRIVATE)
                .edit()
                .putString("supabase_access_token", token)
                .apply()
            Log.i(TAG, "saveAuthToken: token saved successfully")
            log.info("auth token saved")

            val result = JSObject()
            result.put("success", true)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "saveAuthToken error: ${e.message}", e)
            call.reject("Failed to save token: ${e.message}")
        }
    }

    /**
     * Elimina el token JWT de Supabase de SharedPreferences.
     */
    @PluginMethod
    fun clearAuthToken(call: PluginCall) {
        try {
            // Removing a key that was never saved is not an error, so this resolves with success
            // either way.
            context.getSharedPreferences("ellelin_password_manager", Context.MODE_PRIVATE)
                .edit()
                .remove("supabase_access_token")
                .apply()
            Log.i(TAG, "clearAuthToken: token cleared")
            log.info("auth token cleared")

            val result = JSObject()
            result.put("success", true)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "clearAuthToken error: ${e.message}", e)
            call.reject("Failed to clear token: ${e.message}")
        }
    }

    /**
     * Retorna si el autocompletado está habilitado en el sistema
     * y si hay un token JWT guardado.
     */
    @PluginMethod
    fun getAutofillStatus(call: PluginCall) {
        try {
            val am = context.getSystemService(AutofillManager::class.java)
            // A null system service is reported as autofill disabled rather than as a failure.
            val isEnabled = am?.isEnabled ?: false

            val prefs = context.getSharedPreferences("ellelin_password_manager", Context.MODE_PRIVATE)
            // A stored empty string counts the same as no token.
            val hasToken = !prefs.getString("supabase_access_token", null).isNullOrEmpty()

            val result = JSObject()
            result.put("isAutofillEnabled", isEnabled)
            result.put("hasToken", hasToken)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "getAutofillStatus error: ${e.message}", e)
            call.reject("Failed to get status: ${e.message}")
        }
    }

    /**
     * Abre la pantalla de Configuración → Servicios de autocompletado
     * para que el usuario habilite manualmente el Autofill Service.
     */
    @PluginMethod
    fun openAutofillSettings(call: PluginCall) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
                // The action takes this app's own package as a package URI.
                data = Uri.parse("package:${context.packageName}")
                // The flag lets the activity start from a context that may not be an activity
                // itself.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)

            val result = JSObject()
            result.put("success", true)
            call.resolve(result)
        } catch (e: Exception) {
            // Fallback: abrir ajustes de accesibilidad
            try {
                // Reached when the first start throws; that first exception is not logged, and the
                // call still resolves with success if this screen opens. Only a failure here
                // rejects the call.
                val fallback = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)

                val result = JSObject()
                result.put("success", true)
                call.resolve(result)
            } catch (e2: Exception) {
                Log.e(TAG, "openAutofillSettings error: ${e2.message}", e2)
                call.reject("Failed to open settings: ${e2.message}")
            }
        }
    }
}
