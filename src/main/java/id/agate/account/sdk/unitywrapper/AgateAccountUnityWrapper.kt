/*
 * Exposes the account SDK to Unity by forwarding each call to one AgateAccountApi instance and
 * logging it first. Asynchronous calls pass a result callback built from the caller's identifier,
 * so each reply travels back tagged with that identifier. initialize builds the auth config from
 * Unity's current activity, registers one shared EventListener for error, state-changed, cleared
 * and refreshed events, and then initializes the API. Synchronous getters return their values
 * directly, with enum results reduced to their int value. Failures inside initialize are not
 * thrown back to Unity; they are sent as an error payload under the given identifier.
 */
package id.agate.account.sdk.unitywrapper

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.unity3d.player.UnityPlayer
import id.agate.account.sdk.AccountException
import id.agate.account.sdk.AgateAccountApi
import id.agate.account.sdk.AgateAuthConfigBuilder
import id.agate.account.sdk.event.AuthClearedEnumListener
import id.agate.account.sdk.event.AuthRefreshedEnumListener
import id.agate.account.sdk.event.AuthStateEnumChangedListener
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.unitywrapper.callbackresult.AccessTokenResult
import id.agate.account.sdk.unitywrapper.callbackresult.AuthStateResult
import id.agate.account.sdk.unitywrapper.callbackresult.ErrorResult
import id.agate.account.sdk.unitywrapper.callbackresult.IdTokenResult
import id.agate.account.sdk.unitywrapper.callbackresult.ServerStatusResult
import id.agate.account.sdk.unitywrapper.callbackresult.UserInfoResult

class AgateAccountUnityWrapper {

    /**
     * The single API instance that every method delegates to, including isDisposed and both
     * dispose overloads, so its state is shared across all calls on this wrapper.
     */
    private var agateAccountApi = AgateAccountApi()

    fun isDisposed(): Boolean = agateAccountApi.isDisposed

    /**
     * One listener object serves all four event registrations made in initialize.
     */
    private val eventListener = EventListener()

    fun initialize(
        identifier: String,
        environment: String,
        clientId: String,
        scope: String,
        redirectUri: String,
        endSessionRedirectUri: String?
    ) {
        // The current Unity activity serves as the context for initialize, and its application
        // context is used to build the auth config.
        val activity = UnityPlayer.currentActivity
        Log.i(TAG, "initialize, identifier: $identifier")
        try {
            val authConfigBuilder = AgateAuthConfigBuilder()
                .setEnvironment(environment)
                .setClientId(clientId)
                .setScopes(scope)
                .setRedirectUri(Uri.parse(redirectUri))
            // The end-session redirect is optional, and when it is null no end-session URI is set
            // on the builder.
            if (endSessionRedirectUri != null) {
                try {
                    authConfigBuilder.setEndSessionRedirectUri(Uri.parse(endSessionRedirectUri))
                } catch (ex: Exception) {
                    // A failure while setting the end-session URI is rethrown as CONFIG_NOT_VALID
                    // naming the field, so the AccountException catch below reports it
                    // specifically instead of as a generic internal error.
                    throw AccountException.fromTemplate(
                        AccountException.GeneralErrors.CONFIG_NOT_VALID, "[\"endSessionRedirectUri\"]", null, ex
                    )
                }
            }
            // The listeners are attached before initialize is called, so the same EventListener
            // receives error and auth events from this point on.
            agateAccountApi.apply {
                setErrorListener(eventListener)
                setAuthStateChangedListener(eventListener)
                setAuthClearedListener(eventListener)
                setAuthRefreshedListener(eventListener)
                initialize(
                    context = activity,
                    authConfig = authConfigBuilder.build(activity.applicationContext),
                    callback = AuthStateResult.callbackResult(identifier)
                )
            }
        } catch (ex: AccountException) {
            // An AccountException is reported unchanged, and any other exception is wrapped with
            // fromInternalException, so the caller gets an error message with its identifier
            // instead of an exception crossing the bridge.
            CallbackPayload.sendErrorResult(identifier, ex)
        } catch (ex: Exception) {
            CallbackPayload.sendErrorResult(
                identifier, AccountException.fromInternalException(ex)
            )
        }
    }

    fun login(identifier: String, showToast: Boolean) {
        Log.i(TAG, "login, identifier: $identifier, showToast: $showToast")
        agateAccountApi.login(
            showToast, AuthStateResult.callbackResult(identifier)
        )
    }

    /**
     * logOutFromBrowser is passed as endSession, and the resulting auth state is reported through
     * the identifier's callback.
     */
    fun logout(identifier: String, logOutFromBrowser: Boolean, showToast: Boolean) {
        Log.i(TAG, "logout, identifier: $identifier, logOutFromBrowser = $logOutFromBrowser, showToast: $showToast")
        agateAccountApi.logout(
            showToast = showToast,
            endSession = logOutFromBrowser,
            callback = AuthStateResult.callbackResult(identifier)
        )
    }

    fun authorize(identifier: String) {
        Log.i(TAG, "authorize, identifier: $identifier")
        agateAccountApi.authorize(
            AuthStateResult.callbackResult(identifier)
        )
    }

    fun refreshAuth(identifier: String) {
        Log.i(TAG, "refreshAuth, identifier: $identifier")
        agateAccountApi.refreshAuth(
            AuthStateResult.callbackResult(
                identifier
            )
        )
    }

    /**
     * Returns synchronously as the int value of the cleared state rather than through a callback.
     */
    fun clearAuth(): Int {
        Log.i(TAG, "clearAuth")
        return agateAccountApi.clearAuth().value
    }

    fun checkServerStatus(identifier: String) {
        Log.i(TAG, "checkServerStatus, identifier: $identifier")
        agateAccountApi.checkServerStatus(
            ServerStatusResult.callbackResult(
                identifier
            )
        )
    }

    /**
     * Returns the current auth state synchronously as its int value.
     */
    fun getAuthState(): Int {
        Log.i(TAG, "getAuthState")
        return agateAccountApi.getAuthState().value
    }

    fun getScopes(): String? {
        Log.i(TAG, "getScopes")
        return agateAccountApi.getScopes()
    }

    /**
     * Java and JNI callers see no Kotlin default arguments unless the method is annotated with
     * JvmOverloads, so callers from Unity must pass ensureFresh explicitly.
     */
    fun getUserInfo(identifier: String, ensureFresh: Boolean = false) {
        Log.i(TAG, "getUserInfo, identifier: $identifier, ensureFresh: $ensureFresh")
        agateAccountApi.getUserInfo(
            ensureFresh, UserInfoResult.callbackResult(identifier)
        )
    }

    fun getAccessToken(identifier: String, ensureFresh: Boolean = false) {
        Log.i(TAG, "getAccessToken, identifier: $identifier, ensureFresh: $ensureFresh")
        agateAccountApi.getAccessToken(
            ensureFresh, AccessTokenResult.callbackResult(identifier)
        )
    }

    fun getIdToken(identifier: String, ensureFresh: Boolean = false) {
        Log.i(TAG, "getIdToken, identifier: $identifier, ensureFresh: $ensureFresh")
        agateAccountApi.getIdToken(
            ensureFresh, IdTokenResult.callbackResult(identifier)
        )
    }

    fun getRefreshToken(): String? {
        Log.i(TAG, "getRefreshToken")
        return agateAccountApi.getRefreshToken()
    }

    /**
     * Disposes without sending any reply to Unity.
     */
    fun dispose() {
        Log.i(TAG, "dispose")
        agateAccountApi.dispose()
    }

    /**
     * Disposes and reports the outcome to Unity through an ErrorResult callback tagged with the
     * identifier.
     */
    fun dispose(identifier: String) {
        Log.i(TAG, "dispose, identifier: $identifier")
        agateAccountApi.dispose(ErrorResult.callbackResult(identifier))
    }

    companion object {
        private const val TAG = "AAWrapper_Wrapper"
    }
}
