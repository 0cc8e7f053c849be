/*
 * Wraps the sign-in lifecycle in one client. login, logout, authorize and endSession each pick a
 * path from the current auth state or the server status. Each reports back through an
 * AuthStateCallback with either a state or an AccountException. Interactive work goes to
 * AuthActivity, using a lazily built AuthProcess or a per-call EndSessionProcess, and only after
 * serverStatusChecker reports Healthy. Atomic holders mark an authorization or end session as in
 * progress, so a second request in that window is rejected with an IS_IN_ error. The wrapping
 * system callback clears these holders once the caller's callback has run.
 */
package id.agate.account.sdk

import android.content.Context
import android.net.Uri
import android.util.Log
import id.agate.account.sdk.AccountException.AuthorizationErrors
import id.agate.account.sdk.AccountException.EndSessionErrors
import id.agate.account.sdk.AccountException.GeneralErrors
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.ServerStatus
import java.util.concurrent.atomic.AtomicReference

class AgateAccountClient(val context: Context, val authConfig: AuthConfig) {
    companion object {
        private const val TAG = "AAccount_Client"
    }

    /**
     * Built from the application context rather than the given context, and the token service,
     * auth result and auth process all share this same state manager.
     */
    val authStateManager = AuthStateManager.getInstance(context.applicationContext, authConfig)

    val tokenService = TokenService(context, authConfig, authStateManager)
    val authResult = AuthResult(authStateManager, tokenService)

    /**
     * Shared by authorize and endSession; both go on to AuthActivity only when it reports
     * ServerStatus.Healthy with no exception.
     */
    val serverStatusChecker = authConfig.serverStatusChecker
    /**
     * Listeners here receive exceptions that are not handed to a caller's callback, which in this
     * class is only an end session failure during logout.
     */
    val errorEvent = BaseEvent<ErrorListener>()
    private fun onError(exception: AccountException) {
        errorEvent.forEach {
            it.onError(exception)
        }
    }

    /**
     * Lazily created helpers, null until the first prepareAuth or prepareToast call.
     */
    private val atomAuthProcess = AtomicReference<AuthProcess?>(null)
    private val atomToastBuilder = AtomicReference<ToastBuilder?>(null)

    /**
     * Reading this creates the AuthProcess on first access, so the non-null assertion relies on
     * prepareAuth having set it just before.
     */
    val authProcess: AuthProcess
        get() {
            prepareAuth()
            return atomAuthProcess.get()!!
        }

    val toastBuilder: ToastBuilder
        get() {
            prepareToast()
            return atomToastBuilder.get()!!
        }

    /**
     * Creates the AuthProcess only when none exists, so later calls reuse the first instance.
     */
    private fun prepareAuth() {
        if (atomAuthProcess.get() == null) {
            atomAuthProcess.set(
                AuthProcess(
                    context,
                    authConfig,
                    authStateManager,
                    tokenService
                )
            )
        }
    }

    private fun prepareToast() {
        if (atomToastBuilder.get() == null) {
            atomToastBuilder.set(ToastBuilder(context))
        }
    }

    /**
     * Runs the state manager's config check, and when that yields an unauthorized state without
     * error, builds the AuthProcess ahead of a later authorize. The callback receives the result
     * in every case.
     */
    fun initialize(
        callback: AuthStateCallback? = null
    ) {
        authStateManager.checkConfigChange { authState, accountException ->
            if (accountException == null && authState != null) {
                if (!authState.isAuthorized) {
                    prepareAuth()
                }
            }
            callback?.invoke(authState, accountException)
        }
    }

    /**
     * LOGIN
     * **/
    fun login(
        showToast: Boolean = false,
        callback: AuthStateCallback? = null
    ) {
        // Shows the default login toast only when showToast is true and the flow ended with no
        // exception; only the authorize paths below use this wrapper.
        val loginCallback = AuthStateCallback { authState, accountException ->
            if (showToast) {
                if (accountException == null) {
                    toastBuilder.showDefaultLoginToast()
                }
            }
            callback?.invoke(authState, accountException)
        }
        when (authResult.getAuthStateEnum()) {
            AuthStateEnum.Authorized -> {
                Log.w(TAG, "trying to login, but state currently is already authorized")
                // Returns the current state with ALREADY_AUTHORIZED instead of starting a flow,
                // and uses the caller's callback directly, so no toast appears.
                callback?.invoke(authResult.getAuthState(), GeneralErrors.ALREADY_AUTHORIZED)
            }
            AuthStateEnum.AuthorizedNeedsRefresh -> {
                Log.i(TAG, "trying to login, state currently needs refresh, refreshing tokens")
                // A successful refresh answers the caller directly without the toast wrapper,
                // while a failed refresh falls back to a full authorize through the wrapper.
                tokenService.refreshTokens { authState, ex ->
                    if (ex == null) {
                        callback?.invoke(authState, null)
                    } else {
                        Log.w(TAG, "refresh token failed when trying to login, reauthorizing")
                        authorize(loginCallback)
                    }
                }
            }
            AuthStateEnum.AuthorizedExpired -> {
                Log.i(
                    TAG,
                    "trying to login, state currently expired with no refresh token, reauthorizing"
                )
                authorize(loginCallback)
            }
            else -> {
                Log.i(TAG, "trying to login, state currently is unauthorized, authorizing")
                authorize(loginCallback)
            }
        }
    }

    /**
     * Logout
     * **/
    fun logout(
        showToast: Boolean = false,
        endSessionRequested: Boolean = false,
        callback: AuthStateCallback? = null
    ) {
        // Shows the default logout toast only when showToast is true and no exception was
        // reported.
        val logoutCallback = AuthStateCallback { authState, accountException ->
            if (showToast) {
                if (accountException == null) {
                    toastBuilder.showDefaultLogoutToast()
                }
            }
            callback?.invoke(authState, accountException)
        }
        when (this.authResult.getAuthStateEnum()) {
            AuthStateEnum.Unauthorized -> {
                Log.w(TAG, "trying to logout, but current state is already unauthorized")
                // Goes through the wrapper with an exception and a null state, so no toast is
                // shown.
                logoutCallback.invoke(null, GeneralErrors.ALREADY_UNAUTHORIZED)
            }
            else -> {
                if (endSessionRequested) {
                    Log.i(TAG, "trying to logout, requested to end session, ending session")
                    // If the browser end session fails, the error goes to errorEvent listeners and
                    // local state is cleared anyway, so the caller still sees success with the
                    // cleared state.
                    endSession { authState, e ->
                        if (e != null) {
                            Log.w(
                                TAG,
                                "trying to logout, end session failed, clearing auth anyways, exception: $e"
                            )
                            onError(e)
                            logoutCallback.invoke(
                                authStateManager.clearState(),
                                null
                            )
                        } else {
                            logoutCallback.invoke(authState, null)
                        }
                    }
                } else {
                    Log.i(TAG, "trying to logout, end session not requested, silently clear auth")
                    // Clears local state without contacting the server, and passes the value
                    // returned by clearState on as the new state.
                    logoutCallback.invoke(
                        authStateManager.clearState(),
                        null
                    )
                }
            }
        }
    }

    /**
     * Authorization
     * **/
    var authCallbackHolder = AtomicReference<AuthStateCallback>()
    /**
     * authCallbackHolder holds the pending system callback while an authorization runs, and a
     * non-null value makes any further call fail at once with IS_IN_AUTH_PROCESS.
     */
    fun authorize(
        callback: AuthStateCallback? = null
    ) {
        Log.i(TAG, "authorize")
        prepareAuth()

        if (authCallbackHolder.get() != null) {
            callback?.invoke(null, AuthorizationErrors.IS_IN_AUTH_PROCESS)
            return
        }

        // Calls the caller first and then clears the holder, so a new authorize is accepted only
        // after the previous result has been delivered.
        val systemCallback = AuthStateCallback { authState, ex ->
            callback?.invoke(authState, ex)
            authCallbackHolder.set(null)
        }

        // Set before the asynchronous status check, so a second call made while the check is
        // pending is also rejected.
        authCallbackHolder.set(systemCallback)

        serverStatusChecker.checkStatus { serverStatus, ex ->
            if (ex == null) {
                if (serverStatus == ServerStatus.Healthy) {
                    AuthActivity.startAuth(
                        authProcess = authProcess,
                        callback = systemCallback
                    )
                } else {
                    Log.e(TAG, "Cannot authorize, server status is $serverStatus")
                    // Reached when the check succeeded but the status is not Healthy; ex is null
                    // here, so the error carries no cause.
                    systemCallback.invoke(
                        null,
                        AccountException.fromTemplate(GeneralErrors.SERVER_NOT_HEALTHY, ex)
                    )
                }
            } else {
                Log.e(TAG, "Cannot authorize, exception: $ex")
                systemCallback.invoke(null, ex)
            }
        }
    }

    /**
     * End Session
     * **/
    var endSessionCallbackHolder = AtomicReference<AuthStateCallback>()
    /**
     * Both holders stay non-null for the whole end session, and the process is created per call
     * and released by the system callback.
     */
    var endSessionProcessHolder = AtomicReference<EndSessionProcess>()
    fun endSession(
        callback: AuthStateCallback? = null
    ) {
        Log.i(TAG, "Ending session")

        if (endSessionCallbackHolder.get() != null || endSessionProcessHolder.get() != null) {
            callback?.invoke(null, EndSessionErrors.IS_IN_END_SESSION_PROCESS)
            return
        }

        // The app must configure a non-empty end session redirect URI; a null or Uri.EMPTY value
        // fails before any server call and before either holder is set.
        if (authConfig.endSessionRedirectUri == null || authConfig.endSessionRedirectUri == Uri.EMPTY) {
            Log.e(TAG, "App does not support browser end session")
            callback?.invoke(null, EndSessionErrors.APP_NOT_SUPPORT_END_SESSION)
            return
        }

        // Created before the status check, so AuthActivity.endSession later receives this instance
        // through the holder.
        endSessionProcessHolder.set(
            EndSessionProcess(
                context,
                authConfig,
                authStateManager,
                tokenService
            )
        )

        // After the caller's callback runs, both holders are cleared, which lets the next
        // endSession call pass the guard.
        val systemCallback = AuthStateCallback { authState, ex ->
            callback?.invoke(authState, ex)
            endSessionCallbackHolder.set(null)
            endSessionProcessHolder.set(null)
        }

        endSessionCallbackHolder.set(systemCallback)

        serverStatusChecker.checkStatus { serverStatus, ex ->
            if (ex == null && serverStatus == ServerStatus.Healthy) {
                // CHECK SERVER END SESSION SUPPORT
                authStateManager.callWhenAuthConfigured {
                    // Runs once the state manager has its auth configuration. The discovered
                    // configuration must expose an end session endpoint, and without one the flow
                    // ends with SERVER_NOT_SUPPORT_END_SESSION.
                    val authServiceConfig =
                        authStateManager.getCurrent().authorizationServiceConfiguration
                    if (authServiceConfig?.endSessionEndpoint == null) {
                        Log.e(TAG, "Server does not support browser end session")
                        systemCallback.invoke(
                            null,
                            EndSessionErrors.SERVER_NOT_SUPPORT_END_SESSION
                        )
                        return@callWhenAuthConfigured
                    }
                    Log.i(TAG, "App and server supports end session, proceeding")
                    AuthActivity.endSession(
                        endSessionProcess = endSessionProcessHolder.get(),
                        callback = systemCallback
                    )
                }
            } else {
                Log.e(TAG,
                    "Cannot start end session, Server status is $serverStatus, exception: $ex"
                )
                // Covers both a failed check and a non-Healthy status, using the check's exception
                // as the cause when there is one.
                systemCallback.invoke(
                    null,
                    AccountException.fromTemplate(GeneralErrors.SERVER_NOT_HEALTHY, ex)
                )
            }
        }
    }

    /**
     * Only the token service is disposed here, and the client's holders and helpers are left as
     * they are.
     */
    fun dispose() {
        tokenService.dispose()
    }
}
