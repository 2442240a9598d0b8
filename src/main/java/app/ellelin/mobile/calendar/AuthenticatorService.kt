package app.ellelin.mobile.calendar

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Bound service that exposes the [StubAuthenticator] to the Android
 * Account Manager framework.
 */
class AuthenticatorService : Service() {

    /**
     * Created once per service instance, so every bind returns the same authenticator binder.
     */
    private lateinit var authenticator: StubAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = StubAuthenticator(applicationContext)
    }

    override fun onBind(intent: Intent): IBinder = authenticator.iBinder
}
