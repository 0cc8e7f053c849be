/*
 * Exposes the current AppAuth authorization state held by AuthStateManager (scopes, refresh,
 * access and ID tokens) and fetches and caches the user's info. The synchronous getters read the
 * state directly. The callback variants either answer at once or first go through
 * TokenService.performActionWithFreshTokens to refresh the tokens. User info comes from a
 * SharedPreferences cache or from an HTTP request to the discovery document's userinfo endpoint,
 * which runs on a single background thread. A successful response is cached and broadcast on
 * userInfoFetchedEvent, failures to save or parse the cache go to errorEvent, and clearing the
 * auth state erases the cache.
 */
package id.agate.account.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import id.agate.account.sdk.callback.AccessTokenCallback
import id.agate.account.sdk.callback.IdTokenCallback
import id.agate.account.sdk.callback.UserInfoCallback
import id.agate.account.sdk.event.AuthClearedListener
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.event.UserInfoFetchedListener
import id.agate.account.sdk.model.AccessToken
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.IdToken
import id.agate.account.sdk.model.UserInfo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import net.openid.appauth.AuthState
import okio.Okio
import org.json.JSONException
import org.json.JSONObject

/**
 * Only code in the same module can construct this, supplying the state manager that owns the
 * AuthState and the service that refreshes tokens.
 */
class AuthResult internal constructor(
    private val authStateManager: AuthStateManager,
    private val tokenService: TokenService
) {
    /**
     * A private preferences file holding only the cached raw userinfo JSON under KEY_USER_INFO.
     */
    private val prefs: SharedPreferences = this.authStateManager.context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    /**
     * Serializes reads and writes of the cached user info, which happen on the caller's thread,
     * the executor thread and whichever thread fires authClearedEvent.
     */
    private val prefsLock: ReentrantLock = ReentrantLock()
    /**
     * Userinfo requests run here one at a time, in submission order, off the calling thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set to the parsed response after a successful fetch and reset to null on each failure path.
     */
    private val mUserInfoJson: AtomicReference<JSONObject?> = AtomicReference()
    /**
     * Kept as a field so the same listener instance stays subscribed for this object's lifetime.
     */
    private val authClearedListener: AuthClearedListener

    /**
     * Subscribers receive storage and parse failures that have no callback to report to.
     */
    val errorEvent = BaseEvent<ErrorListener>()
    val userInfoFetchedEvent = BaseEvent<UserInfoFetchedListener>()

    companion object {
        private const val TAG = "AAccount_AuthResult"
        private const val STORE_NAME = "AuthResult"
        private const val KEY_USER_INFO = "user_info"
    }

    init {
        // Drop the cached user info whenever the auth state is cleared
        authClearedListener = AuthClearedListener {
            // Passing null removes the key, so the next non-fresh getUserInfo goes to the network.
            writeUserInfo(null)
        }
        this.authStateManager.authClearedEvent.sub(authClearedListener)
    }

    private fun getCurrState(): AuthState {
        return this.authStateManager.getCurrent()
    }

    /**
     * Fans one exception out to every listener currently subscribed to errorEvent.
     */
    private fun onError(exception: AccountException) {
        errorEvent.forEach { listener ->
            listener.onError(exception)
        }
    }

    /**
     * Returns its argument unchanged so it can be chained; its only caller ignores the result.
     */
    private fun onUserInfoFetched(userInfo: UserInfo): UserInfo {
        userInfoFetchedEvent.forEach {listener ->
            listener.onUserInfoFetched(userInfo)
        }
        return userInfo
    }

    /**
     * Gets the scope granted to the app on successful authorization
     */
    fun tryGetScope(): String? {
        return getCurrState().scope
    }

    /**
     * Gets the scope granted to the app on successful authorization. If not authorized, will throw an AccountException.GeneralErrors.NEEDS_AUTHORIZED
     */
    fun getScope(): String {
        val state = getCurrState()

        if (!state.isAuthorized) {
            throw AccountException.GeneralErrors.NEEDS_AUTHORIZED
        }

        // An authorized state with no recorded scope is reported the same way as an unauthorized
        // one.
        return state.scope ?: throw AccountException.GeneralErrors.NEEDS_AUTHORIZED
    }

    /**
     * Gets the scopes granted to the app on successful authorization, as a Set<String> instead of a String
     */
    fun tryGetScopeSet(): Set<String>? {
        return getCurrState().scopeSet
    }

    /**
     * Gets the scopes granted to the app on successful authorization, as a Set<String> instead of a String. If not authorized, will throw an AccountException.GeneralErrors.NEEDS_AUTHORIZED
     */
    fun getScopeSet(): Set<String> {
        val state = getCurrState()

        if (!state.isAuthorized) {
            throw AccountException.GeneralErrors.NEEDS_AUTHORIZED
        }

        return state.scopeSet ?: throw AccountException.GeneralErrors.NEEDS_AUTHORIZED
    }

    /**
     * Gets the last known refresh token, returning null if not available.
     */
    fun tryGetRefreshToken(): String? {
        Log.i(TAG, "tryGetRefreshToken")
        return getCurrState().refreshToken
    }

    /**
     * Gets the last known refresh token.
     */
    fun getRefreshToken(): String {
        Log.i(TAG, "getRefreshToken")

        val state = getCurrState()

        if (!state.isAuthorized) {
            throw AccountException.GeneralErrors.NEEDS_AUTHORIZED
        }

        // Authorized but without a refresh token gives a token-specific error rather than
        // NEEDS_AUTHORIZED.
        return state.refreshToken ?: throw AccountException.TokenErrors.NO_REFRESH_TOKEN
    }

    /**
     * Gets the last known access token if available, otherwise returns null if not available or not authorized.
     */
    fun getAccessToken(): AccessToken? {
        Log.i(TAG, "getAccessToken")
        val state = getCurrState()

        if (!state.isAuthorized) {
            return null
        }

        // Pairs the raw token string with its expiry time from the same state snapshot.
        return AccessToken.create(state.accessToken, state.accessTokenExpirationTime)
    }

    /**
     * Gets the access token, optionally ensuring it is still fresh || exposes possible exception
     */
    fun getAccessToken(ensureFresh: Boolean = false, callback: AccessTokenCallback) {
        Log.i(TAG, "getAccessToken, ensureFresh: $ensureFresh")

        val state = getCurrState()

        if (!state.isAuthorized) {
            callback.invoke(null, AccountException.GeneralErrors.NEEDS_AUTHORIZED)
            return
        }

        if (!ensureFresh) {
            // Reuses the synchronous overload, which reads the current state again, and answers on
            // the caller's thread.
            callback.invoke(getAccessToken(), null)
        } else {
            // The refresh result arrives asynchronously; whenever an exception is present the
            // callback receives a null token alongside it.
            tokenService.performActionWithFreshTokens(state) { accessToken, _, exception ->
                callback.invoke(if (exception == null) AccessToken.create(accessToken, state.accessTokenExpirationTime) else null, exception)
            }
        }
    }

    /**
     * Gets an instance of the user's last known IdToken
     */
    @Suppress("unused")
    fun getIdToken(): IdToken? {
        Log.i(TAG, "getIdToken")
        val state = getCurrState()

        if (!state.isAuthorized) {
            return null
        }

        // Parses the stored ID token string as a JWT into an IdToken.
        return IdToken.fromJwt(state.idToken)
    }

    /**
     * Gets an instance of the user's IdToken
     */
    fun getIdToken(ensureFresh: Boolean = false, callback: IdTokenCallback) {
        Log.i(TAG, "getIdToken, ensureFresh: $ensureFresh")

        val state = getCurrState()

        if (!state.isAuthorized) {
            callback.invoke(null, AccountException.GeneralErrors.NEEDS_AUTHORIZED)
            return
        }

        if (!ensureFresh) {
            callback.invoke(getIdToken(), null)
        } else {
            // Same pattern as the access token: only the ID token from the refresh result is used,
            // and it is null when an error is reported.
            tokenService.performActionWithFreshTokens(state) { _, idToken, exception ->
                callback.invoke(if (exception == null) IdToken.fromJwt(idToken) else null, exception)
            }
        }
    }

    /**
     * Gets the user's info
     */
    fun getUserInfo(ensureFresh: Boolean = false, callback: UserInfoCallback) {
        Log.i(TAG, "getUserInfo, ensureFresh: $ensureFresh")

        val state = getCurrState()

        if (!state.isAuthorized) {
            callback.invoke(null, AccountException.GeneralErrors.NEEDS_AUTHORIZED)
            return
        }

        // A fresh request skips the cache entirely and always queries the endpoint with a
        // just-refreshed access token.
        if (ensureFresh) {
            tokenService.performActionWithFreshTokens(state) { accessToken, _, exception ->
                fetchUserInfo(accessToken, exception, callback)
            }
        } else {
            // A cache hit answers synchronously. A miss, or a cached value that fails to parse,
            // falls through to a network fetch with the current access token without refreshing
            // it.
            val cached = readUserInfo()
            if (cached != null) {
                callback.invoke(cached, null)
                return
            }

            fetchUserInfo(state.accessToken, null, callback)
        }
    }

    /**
     * commit() is used instead of apply() so a failed write can be detected and reported; the
     * annotation silences the lint warning about that.
     */
    @SuppressLint("ApplySharedPref")
    private fun writeUserInfo(rawJson: String?) {
        prefsLock.lock()
        try {
            Log.i(TAG, "Writing UserInfo")
            val editor = prefs.edit()
            if (rawJson == null) {
                editor.remove(KEY_USER_INFO)
            } else {
                editor.putString(KEY_USER_INFO, rawJson)
            }
            // commit() returns false when the write did not reach storage, and that is surfaced
            // through errorEvent.
            if (!editor.commit()) {
                Log.e(TAG, "Failed to write user info to shared prefs")
                onError(AccountException.GeneralErrors.FAILED_TO_SAVE)
            }
        } finally {
            prefsLock.unlock()
        }
    }

    /**
     * Returns null both when nothing is cached and when the cached JSON cannot be parsed; a parse
     * failure is reported on errorEvent but leaves the stored value in place.
     */
    private fun readUserInfo(): UserInfo? {
        var userInfo: UserInfo? = null

        prefsLock.lock()
        try {
            Log.i(TAG, "Reading UserInfo")
            // Returning here still runs the finally block, so the lock is always released.
            val rawUserInfo = prefs.getString(KEY_USER_INFO, null) ?: return null

            try {
                userInfo = UserInfo.fromRawJson(rawUserInfo)
            } catch (ex: JSONException) {
                Log.w(TAG, "readUserInfo - Failed to deserialize stored user info")
                onError(AccountException.fromInternalException(ex))
            }
        } finally {
            prefsLock.unlock()
        }

        return userInfo
    }

    /**
     * The accessToken and exception arguments match the shape of the token-refresh callback, so an
     * error from a refresh is passed straight through. Early failures reach the callback on the
     * caller's thread, and network results reach it on the executor thread.
     */
    private fun fetchUserInfo(accessToken: String?, exception: AccountException?, callback: UserInfoCallback? = null) {
        Log.i(TAG, "fetchUserInfo - Start")

        if (exception != null) {
            Log.e(TAG, "fetchUserInfo - Token refresh failed when fetching user info, ex: $exception")
            callback?.invoke(null, exception)
            return
        }

        val state = getCurrState()
        // Requires the state to have been configured from a discovery document that advertises a
        // userinfo endpoint.
        val discoveryDoc = state.authorizationServiceConfiguration!!.discoveryDoc
        val endpoint = try {
            URL(discoveryDoc!!.userinfoEndpoint!!.toString())
        } catch (ex: MalformedURLException) {
            Log.e(TAG, "fetchUserInfo - Failed to construct user info endpoint URL", ex)
            mUserInfoJson.set(null)
            callback?.invoke(null, AccountException.fromInternalException(ex))
            return
        }

        executor.submit(Runnable {
            try {
                val conn: HttpURLConnection = endpoint.openConnection() as HttpURLConnection
                Log.i(TAG, "created HttpURLConnection conn: $conn")
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
                // Redirects are not followed, so the bearer token is only sent to the advertised
                // endpoint.
                conn.instanceFollowRedirects = false

                // For HTTP error statuses HttpURLConnection throws IOException here, which is
                // reported below as a network exception.
                val inputStream = conn.inputStream
                val response: String = Okio.buffer(Okio.source(inputStream)).readString(Charset.forName("UTF-8"))
                // Fails with JSONException when the body is not a JSON object; that case is
                // handled by its own catch.
                mUserInfoJson.set(JSONObject(response))

                Log.i(TAG, "fetchUserInfo - Success")
                val userInfo = UserInfo.fromRawJson(response)
                // The caller is answered before the response is cached and broadcast, so a later
                // commit failure arrives on errorEvent after the callback already has the data.
                callback?.invoke(userInfo, null)
                writeUserInfo(response)
                onUserInfoFetched(userInfo)
            } catch (ex: IOException) {
                Log.e(TAG, "fetchUserInfo - Network error when querying userinfo endpoint: $ex, trace: ${ex.stackTraceToString()}")
                mUserInfoJson.set(null)
                callback?.invoke(null, AccountException.fromNetworkException(ex))
            } catch (ex: JSONException) {
                Log.e(TAG, "fetchUserInfo - Failed to parse userinfo response: $ex, trace: ${ex.stackTraceToString()}")
                mUserInfoJson.set(null)
                callback?.invoke(null, AccountException.fromInternalException(ex))
            } catch (ex: Exception) {
                Log.e(TAG, "fetchUserInfo - Exception: $ex, trace: ${ex.stackTraceToString()}")
                mUserInfoJson.set(null)
                callback?.invoke(null, AccountException.fromInternalException(ex))
            }
        })
    }

    /**
     * Gets the underlying AppAuth AuthState
     */
    fun getAuthState(): AuthState {
        // Returns the manager's current AuthState object as-is, not a snapshot.
        Log.i(TAG, "getAuthState")
        return getCurrState()
    }

    /**
     * Gets an enum indicating the current state of the account
     */
    fun getAuthStateEnum(): AuthStateEnum {
        Log.i(TAG, "getAuthStateEnum")
        // Reduces the AuthState to the SDK's enum by calling getAuthStateEnum on the state.
        return getCurrState().getAuthStateEnum()
    }
}
