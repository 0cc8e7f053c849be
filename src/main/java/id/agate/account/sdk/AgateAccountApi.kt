/*
 * Wraps an AgateAccountClient behind one guarded facade: each public operation first checks that
 * this instance is not disposed and is fully initialized, then delegates to the client's token
 * service, auth state manager, auth result or server status checker. Raw AppAuth AuthState values
 * are turned into AuthStateEnum before they reach callers or listeners. initialize subscribes this
 * object to eight client events under one random key, and dispose unsubscribes that same key from
 * the same eight events before disposing the client. Synchronous getters report guard failures
 * through onError and return a fallback, while callback variants hand the error to the callback
 * instead.
 */
package id.agate.account.sdk

import android.content.Context
import android.util.Log

import id.agate.account.sdk.callback.AccessTokenCallback
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.callback.AuthStateEnumCallback
import id.agate.account.sdk.callback.ExceptionCallback
import id.agate.account.sdk.callback.IdTokenCallback
import id.agate.account.sdk.callback.ServerStatusCallback
import id.agate.account.sdk.callback.StringCallback
import id.agate.account.sdk.callback.UserInfoCallback
import id.agate.account.sdk.event.AuthClearedEnumListener
import id.agate.account.sdk.event.AuthClearedListener
import id.agate.account.sdk.event.AuthRefreshedEnumListener
import id.agate.account.sdk.event.AuthRefreshedListener
import id.agate.account.sdk.event.AuthStateChangedListener
import id.agate.account.sdk.event.AuthStateEnumChangedListener
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.event.UserInfoFetchedListener
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.UserInfo

import java.util.UUID

import net.openid.appauth.AuthState

class AgateAccountApi() : ErrorListener,
        AuthClearedListener,
        AuthRefreshedListener,
        AuthStateChangedListener,
        UserInfoFetchedListener {

    /**
     * Assigned only inside initialize; reading it earlier throws, which is why isInitialized
     * checks the property reference before anything else.
     */
    lateinit var agateAccountClient: AgateAccountClient
    // Key under which this instance subscribes to the client's events
    private val eventKey = UUID.randomUUID().toString()
    /**
     * Each optional listener below receives relayed events; while it is null the matching event is
     * dropped.
     */
    private var errorListener: ErrorListener? = null
    private var authClearedEnumListener: AuthClearedEnumListener? = null
    private var authRefreshedEnumListener: AuthRefreshedEnumListener? = null
    private var authStateEnumChangedListener: AuthStateEnumChangedListener? = null
    private var userInfoFetchedListener: UserInfoFetchedListener? = null
    /**
     * Set true only when the client's initialize callback reports no exception, and reset by a
     * failed initialize or by dispose.
     */
    private var mInitialized = false
    /**
     * Set only at the end of dispose() and never cleared, so a disposed instance rejects every
     * guarded call with IS_DISPOSED and cannot be initialized again.
     */
    var isDisposed: Boolean = false
        private set


    /**
     * Both parts must hold: a client may be assigned while its initialize callback has not yet
     * reported success, or has reported failure, and isInitialized is still false then.
     */
    val isInitialized: Boolean get() = ::agateAccountClient.isInitialized && mInitialized


    fun setErrorListener(listener: ErrorListener?) {
        this.errorListener = listener
    }

    fun setAuthStateChangedListener(listener: AuthStateEnumChangedListener?) {
        this.authStateEnumChangedListener = listener
    }

    fun setAuthClearedListener(listener: AuthClearedEnumListener?) {
        this.authClearedEnumListener = listener
    }

    fun setAuthRefreshedListener(listener: AuthRefreshedEnumListener?) {
        this.authRefreshedEnumListener = listener
    }

    fun setUserInfoFetchedListener(listener: UserInfoFetchedListener?) {
        this.userInfoFetchedListener = listener
    }


    /**
     * A second call after success returns ALREADY_INITIALIZED, but a call after a failed attempt
     * proceeds because mInitialized was reset, building and subscribing a fresh client.
     */
    fun initialize(context: Context, authConfig: AuthConfig, callback: AuthStateEnumCallback? = null) {
        if (this.isDisposed) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (this.isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.ALREADY_INITIALIZED)
            return
        }

        Log.i(TAG, "Initializing")
        try {
            this.agateAccountClient = AgateAccountClient(context, authConfig)
            // Subscribing before client.initialize runs means events raised while the client
            // initializes are already relayed to this object's listeners.
            this.agateAccountClient.errorEvent.sub(this, eventKey)
            this.agateAccountClient.tokenService.errorEvent.sub(this, eventKey)
            this.agateAccountClient.tokenService.tokenRefreshedEvent.sub(this, eventKey)
            this.agateAccountClient.authStateManager.errorEvent.sub(this, eventKey)
            this.agateAccountClient.authStateManager.authClearedEvent.sub(this, eventKey)
            this.agateAccountClient.authStateManager.authStateChangedEvent.sub(this, eventKey)
            this.agateAccountClient.authResult.errorEvent.sub(this, eventKey)
            this.agateAccountClient.authResult.userInfoFetchedEvent.sub(this, eventKey)
            // Guarded calls made before this callback reports success return NOT_INITIALIZED,
            // because mInitialized is still false.
            this.agateAccountClient.initialize { state, exception ->
                if (exception == null) {
                    // A null state with no exception is treated as success and passes a null enum
                    // to the callback.
                    val authState = state?.getAuthStateEnum()
                    Log.i(TAG, "Initialize success, authStateEnum: $authState")
                    this.mInitialized = true
                    callback?.invoke(authState, null)
                } else {
                    Log.e(TAG, "Initialize failed, exception: $exception")
                    this.mInitialized = false
                    callback?.invoke(null, exception)
                    // The caller is told of the failure before the client is disposed; the event
                    // subscriptions made above are left in place.
                    this.agateAccountClient.dispose()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Initialize failed, exception: $e")
            // Any exception from constructing the client, subscribing or starting initialization
            // is converted to an AccountException for the callback.
            callback?.invoke(null, AccountException.fromInternalException(e))
            // A first client whose construction threw was never assigned, so there is none to dispose.
            if (::agateAccountClient.isInitialized) this.agateAccountClient.dispose()
        }
    }


    /**
     * Same guard order as every public call: disposal is checked before initialization, so a
     * disposed instance reports IS_DISPOSED even though it is also no longer initialized.
     */
    fun login(showToast: Boolean = false, callback: AuthStateEnumCallback? = null) {
        if (this.isDisposed) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        // A null callback stays null through convertToEnumCallback, so the client is started
        // without any completion callback.
        this.agateAccountClient.login(showToast, callback.convertToEnumCallback())
    }

    fun logout(showToast: Boolean = false, endSession: Boolean = false, callback: AuthStateEnumCallback? = null) {
        if (this.isDisposed) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        // Both flags are passed to the client unchanged.
        this.agateAccountClient.logout(showToast, endSession, callback.convertToEnumCallback())
    }

    fun authorize(callback: AuthStateEnumCallback? = null) {
        if (this.isDisposed) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        this.agateAccountClient.authorize(callback.convertToEnumCallback())
    }

    fun refreshAuth(callback: AuthStateEnumCallback? = null) {
        if (this.isDisposed) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        // Refresh goes straight to the token service; the enum conversion happens in the wrapper
        // before the caller's callback runs.
        this.agateAccountClient.tokenService.refreshTokens(callback.convertToEnumCallback())
    }

    /**
     * A guard failure is reported only through the error listener, and the Unauthorized it returns
     * looks the same as a real cleared state to a caller without that listener.
     */
    fun clearAuth(): AuthStateEnum {
        if (this.isDisposed) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return AuthStateEnum.Unauthorized
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return AuthStateEnum.Unauthorized
        }
        return this.agateAccountClient.authStateManager.clearState().getAuthStateEnum()
    }

    /**
     * Clears synchronously and invokes the callback on the calling thread before returning.
     */
    fun clearAuth(callback: AuthStateEnumCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        val authState = this.agateAccountClient.authStateManager.clearState().getAuthStateEnum()
        callback.invoke(authState, null)
    }


    fun checkServerStatus(callback: ServerStatusCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        // The status callback is handed to the checker unchanged; no enum conversion applies here.
        this.agateAccountClient.serverStatusChecker.checkStatus(callback)
    }


    /**
     * Reads the state from authResult rather than authStateManager; guard failures return
     * Unauthorized and go to the error listener.
     */
    fun getAuthState(): AuthStateEnum {
        if (this.isDisposed) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return AuthStateEnum.Unauthorized
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return AuthStateEnum.Unauthorized
        }
        return this.agateAccountClient.authResult.getAuthStateEnum()
    }

    fun getAuthState(callback: AuthStateEnumCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        callback.invoke(this.agateAccountClient.authResult.getAuthStateEnum(), null)
    }


    /**
     * Only AccountException is caught and routed to the error listener with a null result; other
     * exception types propagate to the caller.
     */
    fun getScopes(): String? {
        if (this.isDisposed) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return null
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return null
        }
        return try {
            this.agateAccountClient.authResult.getScope()
        } catch (ex: AccountException) {
            onError(ex)
            null
        }
    }

    /**
     * Same error handling as getScopes, returning the scopes as a set.
     */
    fun getScopeSet(): Set<String>? {
        if (this.isDisposed) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return null
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return null
        }
        return try {
            this.agateAccountClient.authResult.getScopeSet()
        } catch (ex: AccountException) {
            onError(ex)
            null
        }
    }


    /**
     * ensureFresh is passed through as given; the fetched info may also arrive through
     * onUserInfoFetched if the client raises that event.
     */
    fun getUserInfo(ensureFresh: Boolean = false, callback: UserInfoCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        this.agateAccountClient.authResult.getUserInfo(ensureFresh, callback)
    }

    /**
     * Same guard-then-delegate pattern as getUserInfo, with the callback passed to authResult
     * unchanged.
     */
    fun getAccessToken(ensureFresh: Boolean = false, callback: AccessTokenCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        this.agateAccountClient.authResult.getAccessToken(ensureFresh, callback)
    }

    fun getIdToken(ensureFresh: Boolean = false, callback: IdTokenCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        this.agateAccountClient.authResult.getIdToken(ensureFresh, callback)
    }

    /**
     * Guard failures and AccountExceptions both yield null, with the cause sent only to the error
     * listener.
     */
    fun getRefreshToken(): String? {
        if (this.isDisposed) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return null
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return null
        }
        return try {
            this.agateAccountClient.authResult.getRefreshToken()
        } catch (ex: AccountException) {
            onError(ex)
            null
        }
    }

    /**
     * The callback receives either the token with a null error, or a null token with the guard or
     * AccountException error.
     */
    fun getRefreshToken(callback: StringCallback) {
        if (this.isDisposed) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        try {
            callback.invoke(this.agateAccountClient.authResult.getRefreshToken(), null)
        } catch (ex: AccountException) {
            callback.invoke(null, ex)
        }
    }


    /**
     * Needs agateAccountClient to have been assigned, since the lateinit property is read without
     * a guard; dispose(callback) checks isInitialized first. Unsubscribing before client.dispose
     * means events raised during disposal no longer reach this object. The flags are set last, so
     * if any step throws, isDisposed stays false.
     */
    fun dispose() {
        this.agateAccountClient.errorEvent.unsub(eventKey)
        this.agateAccountClient.tokenService.errorEvent.unsub(eventKey)
        this.agateAccountClient.tokenService.tokenRefreshedEvent.unsub(eventKey)
        this.agateAccountClient.authStateManager.errorEvent.unsub(eventKey)
        this.agateAccountClient.authStateManager.authClearedEvent.unsub(eventKey)
        this.agateAccountClient.authStateManager.authStateChangedEvent.unsub(eventKey)
        this.agateAccountClient.authResult.errorEvent.unsub(eventKey)
        this.agateAccountClient.authResult.userInfoFetchedEvent.unsub(eventKey)
        this.agateAccountClient.dispose()
        this.mInitialized = false
        this.isDisposed = true
    }

    /**
     * A second call reports IS_DISPOSED, and a call before initialization succeeds reports
     * NOT_INITIALIZED, so dispose() is reached only with a client assigned.
     */
    fun dispose(callback: ExceptionCallback) {
        if (this.isDisposed) {
            callback.invoke(AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
        try {
            this.dispose()
            callback.invoke(null)
        } catch (e: Exception) {
            // Exceptions from dispose() are converted and handed to the callback; in that case the
            // flags at the end of dispose() were not set.
            callback.invoke(AccountException.fromInternalException(e))
        }
    }


    private fun checkIsDisposedOrNotInitialized(ifErrorCallback: (AccountException) -> Unit) {
        if (this.isDisposed) {
            ifErrorCallback(AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            ifErrorCallback(AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }
    }

    // Wraps an enum-based callback into one that receives the raw AuthState
    private fun AuthStateEnumCallback?.convertToEnumCallback(): AuthStateCallback?  {
        // A null receiver returns null; otherwise the returned callback converts the raw state,
        // giving a null enum for a null state, and forwards the exception unchanged.
        return this?.let {
            AuthStateCallback { state, exception ->
                val authStateEnum = state?.getAuthStateEnum()
                it.invoke(authStateEnum, exception)
            }
        }
    }


    /**
     * Each override below is an event handler subscribed in initialize; it converts any AuthState
     * to its enum and forwards to the matching listener only if one is set.
     */
    override fun onAuthRefreshed(state: AuthState) {
        this.authRefreshedEnumListener?.onAuthRefreshedEnum(state.getAuthStateEnum())
    }

    override fun onAuthStateChanged(state: AuthState) {
        this.authStateEnumChangedListener?.onAuthStateEnumChanged(state.getAuthStateEnum())
    }

    override fun onAuthCleared(state: AuthState) {
        this.authClearedEnumListener?.onAuthClearedEnum(state.getAuthStateEnum())
    }

    /**
     * User info is forwarded as is, with no conversion.
     */
    override fun onUserInfoFetched(userInfo: UserInfo) {
        this.userInfoFetchedListener?.onUserInfoFetched(userInfo)
    }

    /**
     * Also called directly by the synchronous getters to report guard failures and caught
     * AccountExceptions.
     */
    override fun onError(exception: AccountException) {
        this.errorListener?.onError(exception)
    }


    companion object {
        /**
         * Log tag used for the initialization messages.
         */
        private const val TAG = "AAccount_API"
    }

}
