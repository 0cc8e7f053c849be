/*
 * Keeps one AppAuth AuthState in memory and mirrors it as JSON in private SharedPreferences,
 * loading it lazily on first access. Every change goes through replace, which notifies
 * state-changed listeners, commits the JSON under a lock and then swaps the in-memory reference.
 * checkConfigChange and reconfigureAuthState fetch the OpenID discovery document asynchronously.
 * On success, the state is reset to one holding that configuration, and callbacks queued by
 * callWhenAuthConfigured run once. A failed save is reported through errorEvent rather than
 * thrown.
 */
package id.agate.account.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.event.AuthClearedListener
import id.agate.account.sdk.event.AuthStateChangedListener
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.RegistrationResponse
import net.openid.appauth.TokenResponse
import org.json.JSONException

class AuthStateManager(
    val context: Context,
    private val authConfig: AuthConfig,
) {

    private var mPrefs: SharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private var mPrefsLock: ReentrantLock = ReentrantLock()
    /**
     * Null means the state has not been loaded yet; getCurrent fills it from storage on first use.
     */
    private var mCurrentAuthState: AtomicReference<AuthState?> = AtomicReference()

    // region Events
    val errorEvent = BaseEvent<ErrorListener>()
    val authStateChangedEvent = BaseEvent<AuthStateChangedListener>()
    val authClearedEvent = BaseEvent<AuthClearedListener>()

    // endregion

    // region Error handling
    private fun onError(exception: AccountException) {
        // Listeners run synchronously on whichever thread reported the error.
        errorEvent.forEach { it.onError(exception) }
    }
    // endregion

    // region AuthState changes
    private fun onStateChanged(state: AuthState): AuthState {
        authStateChangedEvent.forEach { it.onAuthStateChanged(state) }
        return state
    }

    private fun onAuthCleared(state: AuthState): AuthState {
        authClearedEvent.forEach { it.onAuthCleared(state) }
        return state
    }
    // endregion

    // region Config init
    var authConfiguredCallbacks: MutableList<() -> Unit> = mutableListOf()

    /**
     * On the first call this goes through getCurrent, so it may read storage and fire a
     * state-changed event.
     */
    fun isAuthConfigured(): Boolean {
        return getCurrent().authorizationServiceConfiguration != null
    }

    /**
     * An already configured state runs the callback at once on the calling thread; otherwise it
     * waits until a discovery fetch succeeds.
     */
    fun callWhenAuthConfigured(callback: () -> Unit) {
        if (isAuthConfigured()) {
            callback()
        } else {
            authConfiguredCallbacks.add(callback)
        }
    }

    private fun onAuthConfigured() {
        authConfiguredCallbacks.forEach { it() }
        // Clearing after the run means each queued callback fires at most once.
        authConfiguredCallbacks.clear()
    }
    // endregion

    // region Companion things
    companion object {
        private const val TAG = "AAccount_StateManager"
        private const val STORE_NAME = "AuthState"
        private const val KEY_STATE = "state"

        /**
         * Only a weak reference is kept, so once no caller holds the manager it can be collected
         * and the next getInstance builds a fresh one. While an instance is alive, the config
         * argument is ignored.
         */
        private val INSTANCE_REF: AtomicReference<WeakReference<AuthStateManager?>> = AtomicReference(WeakReference(null))

        @Synchronized
        fun getInstance(context: Context, config: AuthConfig): AuthStateManager {
            var manager: AuthStateManager? = INSTANCE_REF.get().get()
            if (manager == null) {
                val appContext = context.applicationContext
                manager = AuthStateManager(appContext, config)
                INSTANCE_REF.set(WeakReference(manager))
            }
            return manager
        }
    }
    // endregion

    // region Config check
    fun checkConfigChange(callback: AuthStateCallback? = null) {
        Log.i(TAG, "Checking configuration change")
        if (!authConfig.isValid) {
            Log.e(TAG, "Configuration is not valid")
            callback?.invoke(null, AccountException.GeneralErrors.CONFIG_NOT_VALID)
            return
        }
        val isConfigChanged = authConfig.hasConfigurationChanged()
        // An unchanged config with a discovery document already in the state needs no network
        // call, so the current state is returned directly.
        if (!isConfigChanged && isAuthConfigured()) {
            Log.i(TAG, "Configuration is has not changed")
            callback?.invoke(getCurrent(), null)
            return
        }

        if (isConfigChanged) {
            Log.i(TAG, "Configuration change detected, reconfiguring auth state")
        }

        // Reached when the config changed or the stored state has no service configuration yet.
        reconfigureAuthState(callback)
    }

    fun reconfigureAuthState(callback: AuthStateCallback? = null) {
        Log.i(TAG, "Reconfiguring auth state")

        // discard any existing authorization state due to the change of configuration
        replace(AuthState())

        Log.i(TAG, "Retrieving OpenID discovery doc")
        // Until this asynchronous fetch completes, the state holds no configuration, so
        // isAuthConfigured returns false and callWhenAuthConfigured queues its callbacks.
        AuthorizationServiceConfiguration.fetchFromUrl(
            authConfig.discoveryUri,
            { config, ex ->
                handleConfigurationRetrievalResult(config, ex, callback)
            },
            authConfig.connectionBuilder,
        )
    }

    private fun handleConfigurationRetrievalResult(
        config: AuthorizationServiceConfiguration?,
        exception: AuthorizationException?,
        callback: AuthStateCallback? = null,
    ) {
        // A failed fetch leaves the empty state from reconfigureAuthState in place and does not
        // call acceptConfiguration.
        if (config == null) {
            Log.e(TAG, "Failed to retrieve discovery document, ex: $exception", exception)
            callback?.invoke(null, AccountException.networkError("Failed to retrieve discovery document", exception))
            return
        }

        Log.i(TAG, "Discovery document retrieved")
        authConfig.acceptConfiguration()

        val newState = replace(AuthState(config))
        callback?.invoke(newState, null)
        // The direct callback is invoked before any queued configuration callbacks.
        onAuthConfigured()
    }
    // endregion

    // region AuthState management/save/restore
    fun getCurrent(): AuthState {
        if (mCurrentAuthState.get() != null) {
            return mCurrentAuthState.get()!!
        }
        val state = readState()
        // If two threads load at once, only the thread that wins the compareAndSet publishes its
        // state and fires the event; the other returns the winner's instance.
        return if (mCurrentAuthState.compareAndSet(null, state)) {
            onStateChanged(state)
        } else {
            mCurrentAuthState.get()!!
        }
    }

    fun replace(state: AuthState): AuthState {
        // Listeners are notified before the write and before the reference is swapped, so
        // getCurrent inside a listener still returns the previous state.
        onStateChanged(state)
        writeState(state)
        mCurrentAuthState.set(state)
        return state
    }

    fun updateAfterAuthorization(response: AuthorizationResponse?, ex: AuthorizationException?): AuthState {
        val current = getCurrent()
        // This mutates the same instance held in mCurrentAuthState, and replace then persists it
        // and re-fires the event.
        current.update(response, ex)
        return replace(current)
    }

    fun updateAfterTokenResponse(response: TokenResponse?, ex: AuthorizationException?): AuthState {
        val current = getCurrent()
        current.update(response, ex)
        return replace(current)
    }

    fun updateAfterRegistration(response: RegistrationResponse, ex: AuthorizationException?): AuthState {
        val current = getCurrent()
        // On error, the current state is returned unchanged, with no write and no event.
        if (ex != null) {
            return current
        }

        current.update(response)
        return replace(current)
    }

    @SuppressLint("ApplySharedPref")
    private fun readState(): AuthState {
        mPrefsLock.lock()
        return try {
            val currentState: String? = mPrefs.getString(KEY_STATE, null)
            // A missing key yields an empty AuthState. Corrupt JSON is also replaced by an empty
            // one, but the stored string stays until the next write.
            if (currentState == null) {
                AuthState()
            } else {
                try {
                    AuthState.jsonDeserialize(currentState)
                } catch (ex: JSONException) {
                    Log.w(TAG, "readState - Failed to deserialize stored auth state - discarding")
                    AuthState()
                }
            }
        } finally {
            mPrefsLock.unlock()
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun writeState(state: AuthState?) {
        mPrefsLock.lock()
        try {
            val editor: SharedPreferences.Editor = mPrefs.edit()
            if (state == null) {
                editor.remove(KEY_STATE)
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString())
            }

            // commit writes synchronously, which is why the lint warning is suppressed, and
            // returns false when the write fails.
            if (!editor.commit()) {
                Log.e(TAG, "Failed to write state to shared prefs")
                onError(AccountException.GeneralErrors.FAILED_TO_SAVE)
            }
        } finally {
            mPrefsLock.unlock()
        }
    }

    fun saveState(): AuthState {
        // This re-persists the in-memory state, which covers changes made directly to the
        // AuthState object. No listener is notified.
        val current = getCurrent()
        writeState(current)
        return current
    }

    fun clearState(): AuthState {
        Log.i(TAG, "Clearing AuthState")

        val current = getCurrent()

        // clear except for the existing configuration & registration response
        val clearedState = current.authorizationServiceConfiguration?.let { AuthState(it) } ?: AuthState()
        // Keeping the registration response means the client registration survives a sign-out
        // along with the discovery configuration.
        if (current.lastRegistrationResponse != null) {
            clearedState.update(current.lastRegistrationResponse)
        }

        // Cleared listeners see the new state before it is stored; replace then also fires the
        // state-changed event with the same object.
        onAuthCleared(clearedState)

        return replace(clearedState)
    }
    // endregion
}
