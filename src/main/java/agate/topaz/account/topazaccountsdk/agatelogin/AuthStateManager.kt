/*
 * Keeps one AppAuth AuthState per application. It loads the state once from the private
 * "AuthState" preferences, then holds it in memory and writes it back with commit after each
 * change. getInstance hands out the shared manager, getCurrent loads the state or starts an empty
 * one, and the three update methods fold an authorization, token or registration result into that
 * state and store it through replace.
 */
package agate.topaz.account.topazaccountsdk.agatelogin

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.RegistrationResponse
import net.openid.appauth.TokenResponse

import org.json.JSONException

/**
 * Keeps the AppAuth AuthState in private preferences: one shared manager per application, the
 * state read once and then held in memory, every change stored at once.
 */
class AuthStateManager {
    companion object {
        private const val TAG = "AuthStateManager"
        private const val STORE_NAME = "AuthState"
        private const val KEY_STATE = "state"
        /**
         * Shared by all callers; a call to getInstance with a different application context
         * replaces it, and the cached state goes with it.
         */
        private var instance: AuthStateManager? = null
    }

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private var currentState: AuthState? = null

    fun getInstance(context: Context?): AuthStateManager? {
        // A null context throws here. The application context is used so that every activity of
        // one app maps to the same manager.
        val app = context!!.applicationContext
        synchronized(AuthStateManager::class.java) {
            // Identity comparison: both a null instance and a manager built for another
            // application context lead to a new manager.
            if (instance?.appContext !== app) {
                instance = AuthStateManager().also {
                    it.appContext = app
                    it.prefs = app.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
                }
            }
            return instance
        }
    }

    @Synchronized
    fun getCurrent(context: Context?): AuthState {
        // The cached state wins after the first call, so preference changes made other than
        // through replace are not seen.
        currentState?.let { return it }
        val json = prefs!!.getString(KEY_STATE, null)
        val state = try {
            // No stored JSON gives an empty AuthState. Corrupt JSON is logged and also starts
            // empty, and the stored text stays until the next replace overwrites it.
            if (json != null) AuthState.jsonDeserialize(json) else AuthState()
        } catch (ex: JSONException) {
            Log.w(TAG, "Failed to read the stored AuthState, starting empty", ex)
            AuthState()
        }
        currentState = state
        return state
    }

    @Synchronized
    fun replace(state: AuthState): AuthState {
        // commit writes synchronously, so the state is on disk before the cache is updated and the
        // caller gets it back.
        prefs!!.edit().putString(KEY_STATE, state.jsonSerializeString()).commit()
        currentState = state
        return state
    }

    @Synchronized
    fun updateAfterAuthorization(response: AuthorizationResponse?, ex: AuthorizationException?, context: Context?): AuthState {
        val current = getCurrent(context)
        // The cached object is changed in place and then stored, so anyone already holding it sees
        // the update as well.
        current.update(response, ex)
        return replace(current)
    }

    @Synchronized
    fun updateAfterTokenResponse(response: TokenResponse?, ex: AuthorizationException?, context: Context?): AuthState {
        val current = getCurrent(context)
        current.update(response, ex)
        return replace(current)
    }

    @Synchronized
    fun updateAfterRegistration(response: RegistrationResponse?, ex: AuthorizationException?, context: Context?): AuthState {
        val current = getCurrent(context)
        // A failed registration returns the current state unchanged and writes nothing.
        if (ex != null) return current
        current.update(response)
        return replace(current)
    }
}
