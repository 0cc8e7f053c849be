/*
 * Runs the token stage of an OpenID/OAuth login with AppAuth and reports each outcome to Unity
 * through UnitySendMessageListener. A redirect Intent handed to AuthResult is parsed, recorded in
 * AuthStateManager and, when it carries a code, exchanged for tokens. At construction, a persisted
 * login flag instead triggers a token refresh. Both token callbacks update the shared state and
 * lead to displayAuthorized, which stores the access token, sets the global bearer header, shows a
 * toast and queues a user-info fetch on a single-thread executor. SignOut resets the state and
 * clears all three preference files.
 */
package agate.topaz.account.topazaccountsdk.agatelogin

import agate.topaz.account.topazaccountsdk.ConfigurationSettings
import agate.topaz.account.topazaccountsdk.R
import agate.topaz.account.topazaccountsdk.TopazAccountMain
import agate.topaz.account.topazaccountsdk.UnitySendMessageListener

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationService.TokenResponseCallback
import net.openid.appauth.AuthorizationServiceDiscovery
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientAuthentication.UnsupportedAuthenticationMethod
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

import okio.Okio

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity supplies resources, the system connectivity service, the application context and
 * the UI thread, while the separate context backs preferences, toasts and listener calls.
 */
class TokenResult (
    activity: Activity,
    context: Context,
    topaz: TopazAccountMain,
       ) {

    private val thisActivity = activity
    private var thisContext = context
    private val TAG = "TOPAZ_LOGS"
    private var mAuthService : AuthorizationService? = null
    private var dataTokenIntent : Intent? = null
    /**
     * Holds the last parsed user-info object, shared between the executor thread and callers;
     * toString yields the JSON text, or "null" while it holds nothing.
     */
    private val mUserInfoJson: AtomicReference<JSONObject> = AtomicReference()

    /**
     * Each of these three names is used both as a SharedPreferences file name and as the key
     * inside that file.
     */
    val ACCESS_TOKEN_PREF_NAME = "token-agateid"
    val LOGIN_STATE = "login-state"
    val USER_INFO = "user_info"

    private val mAuthState: AuthState = AuthState()

    private val unitySendMessageListener = UnitySendMessageListener()

    private val topazAccountFragment = topaz

    private val tokenSharedPref: SharedPreferences = thisContext.getSharedPreferences(ACCESS_TOKEN_PREF_NAME, Context.MODE_PRIVATE)
    private val loginStateSharedPref: SharedPreferences = thisContext.getSharedPreferences(LOGIN_STATE, Context.MODE_PRIVATE)
    private var userInfoSharedPref: SharedPreferences = thisContext.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
    /**
     * Inflated once with no parent and reused by both the login and logout toasts, which only swap
     * its text.
     */
    private val customLoginToastLayout: View = LayoutInflater.from(thisContext).inflate(R.layout.custom_login_toast, null, false)
    /**
     * A single thread runs user-info fetches one at a time, in the order they were submitted.
     */
    private var mExecutor = Executors.newSingleThreadExecutor()

    /**
     * Loaded only from the persisted flag; nothing here updates this field later, even though
     * displayAuthorized and SignOut change the stored flag.
     */
    private var isLoggedIn = false

    private val mStateManager: AuthStateManager?
    private val mConfiguration: Configuration?
    private val connectivityManager: ConnectivityManager


    init {
        mStateManager = AuthStateManager().getInstance(thisContext)
        // Construction throws if this is null, because the connection builder is read through !!.
        mConfiguration = Configuration().getInstance(thisContext)

        connectivityManager = thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The service is built even when no network is connected at construction: every token
        // request dereferences it with !!, and the code exchange may follow while offline.
        val appAuthConfig = AppAuthConfiguration.Builder()
            .setConnectionBuilder(mConfiguration!!.connectionBuilder)
            .build()

        mAuthService = AuthorizationService(thisContext, appAuthConfig)

        // The flag is written true by displayAuthorized and cleared by SignOut, and a missing key
        // reads as false, so a first run never refreshes.
        isLoggedIn = loginStateSharedPref.getBoolean(LOGIN_STATE, false)

        // A previous login exists: refresh its token while online
        if (isLoggedIn && connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnected) {
            // The refresh request is built from the stored state's refresh token, and its callback
            // ends in displayAuthorized.
            refreshAccessToken()
        }
    }

    /**
     * The intent must be stored before OnStartToken runs, because that method reads it through !!
     * unless the state is already authorized.
     */
    fun AuthResult(intent: Intent?){
        dataTokenIntent = intent
        OnStartToken()
        Log.d(TAG, "AuthResult")
    }

    fun OnStartToken() {

        Log.d(TAG, "OnStartToken - START ONSTART")

        // A shut-down executor rejects submit, so a fresh one is made before any user-info fetch
        // can be queued.
        if (mExecutor.isShutdown) {
            mExecutor = Executors.newSingleThreadExecutor()
        }
        // When the stored state is already authorized, the redirect intent is ignored and the
        // current tokens are reported again.
        if (mStateManager!!.getCurrent(thisActivity.applicationContext).isAuthorized) {
            displayAuthorized(thisActivity.applicationContext)
            return
        }
        // Both parses read the same intent extras; the response is null when the provider returned
        // an error, in which case ex is non-null.
        val response: AuthorizationResponse? = AuthorizationResponse.fromIntent(dataTokenIntent!!)
        val ex: AuthorizationException? = AuthorizationException.fromIntent(dataTokenIntent!!)

        if (response != null) {
            mStateManager!!.updateAfterAuthorization(response, ex, thisActivity)
        } else {
            // The failure message is fixed and does not include ex.
            unitySendMessageListener.OnAuthFailed("No authorization state retained - reauthorization required", thisContext)
        }

        // The code exchange starts only when the response carries a code; otherwise nothing
        // follows the state update.
        if (response?.authorizationCode != null) {
            exchangeAuthorizationCode(response)
        }

        Log.d(TAG, "OnStartToken - end ONSTART")
    }

    private fun displayAuthorized(context: Context) {

        val state: AuthState = mStateManager!!.getCurrent(context)

        // With no access token nothing happens: no toast, no flag and no call to Unity.
        if (state.accessToken != null) {

            // Old keys are removed first; the same editor then writes only the new token on the
            // second apply.
            val editor = tokenSharedPref.edit()
            editor.clear()
            editor.apply()

            // For example, an access token abc becomes the header value "Bearer abc".
            ConfigurationSettings.tokenValueLogin = "Bearer " + state.accessToken

            editor.putString(ACCESS_TOKEN_PREF_NAME, state.accessToken)
            editor.apply()

            val textToast = customLoginToastLayout.findViewById<TextView>(R.id.custom_toast_message)
            textToast.text = thisActivity.resources.getString(R.string.text_login_toast)

            val toast = Toast(thisContext)
            toast.duration = Toast.LENGTH_SHORT
            toast.view = customLoginToastLayout
            toast.show()

            val loginStateEditor = loginStateSharedPref.edit()
            loginStateEditor.putBoolean(LOGIN_STATE, true)
            loginStateEditor.apply()

            // Unity receives 0 when no expiry is known, -1 when it has passed, and otherwise the
            // expiry in epoch milliseconds. For example, an expiry 1000 ms before now gives -1.
            var accessTokenExpirationTime = state.accessTokenExpirationTime

            if (accessTokenExpirationTime == null) {
                accessTokenExpirationTime = 0
            } else if (accessTokenExpirationTime < System.currentTimeMillis()) {
                accessTokenExpirationTime = -1
            }

            unitySendMessageListener.OnAuthorized(state.accessToken, accessTokenExpirationTime, state.refreshToken, state.idToken)

            // The fetch runs in the background, so UserInfoFetched always arrives after
            // OnAuthorized.
            state.accessToken?.let { fetchUserInfo(it, null) }

            processAuthorization()

        }
    }


    private fun exchangeAuthorizationCode(authorizationResponse: AuthorizationResponse) {

        // Only called with a response holding a code, so the request built from it is expected to
        // be non-null.
        val request: TokenRequest? = authorizationResponse.createTokenExchangeRequest()

        performTokenRequest(request!!, object : TokenResponseCallback {
            override fun onTokenRequestCompleted(
                tokenResponse: TokenResponse?,
                authException: AuthorizationException?
            ) {
                handleCodeExchangeResponse(tokenResponse, authException)
            }
        })

        // Logged once the request is started, not when it completes.
        Log.d(TAG, "exchangeAuthorizationCode - EXCHANGE AUTHORIZATION CODE")
    }

    private fun refreshAccessToken() {
        Log.d(TAG, "refreshAccessToken - TOKEN : REFRESH")
        performTokenRequest(mStateManager!!.getCurrent(thisContext).createTokenRefreshRequest(),
            object : TokenResponseCallback {
                override fun onTokenRequestCompleted(
                    tokenResponse: TokenResponse?,
                    authException: AuthorizationException?
                ) {
                    handleAccessTokenResponse(tokenResponse, authException)
                }
            })
    }

    private fun handleAccessTokenResponse(tokenResponse: TokenResponse?, authException: AuthorizationException?) {
        // No isAuthorized check is made here; displayAuthorized acts only if the updated state
        // still holds an access token.
        mStateManager!!.updateAfterTokenResponse(tokenResponse, authException, thisContext)
        displayAuthorized(thisContext)
    }

    private fun performTokenRequest(request: TokenRequest, callback: TokenResponseCallback){
        // Client authentication comes from the stored state. If its method is unsupported, Unity
        // is told and no request is sent, so the callback never runs.
        val clientAuthentication: ClientAuthentication = try {
            mStateManager!!.getCurrent(thisContext).clientAuthentication
        } catch (ex: UnsupportedAuthenticationMethod) {
            Log.d(TAG, "performTokenRequest - Token request cannot be made, client authentication for the token endpoint could not be constructed (%s)", ex)
            unitySendMessageListener.OnAuthFailed("Client authentication method is unsupported", thisContext)
            return
        }
        mAuthService!!.performTokenRequest(request, clientAuthentication, callback)
        Log.d(TAG, "performTokenRequest - PERFORM TOKEN REQUEST")
    }

    private fun handleCodeExchangeResponse(tokenResponse: TokenResponse?, authException: AuthorizationException?){
        mStateManager!!.updateAfterTokenResponse(tokenResponse, authException, thisContext)

        if (!mStateManager!!.getCurrent(thisContext).isAuthorized) {
            // The message embeds the exception text, or "null" when the response carried none.
            unitySendMessageListener.OnAuthFailed("Authorization Code exchange failed : $authException", thisContext)

        } else {
            displayAuthorized(thisActivity.applicationContext)
        }

        Log.d(TAG, "handleCodeExchangeResponse - HANDLE CODE EXCHANGE RESPONSE")
    }

    /**
     * The only caller shown passes no exception.
     */
    private fun fetchUserInfo(accessToken: String, ex: AuthorizationException? = null) {
        if (ex != null) {
            Log.e(TAG, "fetchUserInfo - Token refresh failed when fetching user info")
            mUserInfoJson.set(null)
            thisActivity.runOnUiThread { displayAuthorized(thisContext) }
            return
        }
        // Needs either a configured user-info URI or a discovery document with a user-info
        // endpoint; only MalformedURLException is caught below.
        val discoveryDoc: AuthorizationServiceDiscovery? =
            mStateManager!!.getCurrent(thisContext)
                .authorizationServiceConfiguration!!
                .discoveryDoc
        val userInfoEndpoint: URL = try {
            // A configured URI takes precedence over the discovery document.
            if (mConfiguration!!.userInfoEndpointUri != null) URL(mConfiguration!!.userInfoEndpointUri.toString()) else URL(discoveryDoc!!.userinfoEndpoint!!.toString())
        } catch (urlEx: MalformedURLException) {
            Log.e(TAG, "fetchUserInfo - Failed to construct user info endpoint URL", urlEx)
            // This path reports "null" and a null subject straight away on the caller's thread.
            mUserInfoJson.set(null)
            // Reported without user info: displayAuthorized would only call this again.
            unitySendMessageListener.UserInfoFetched(mUserInfoJson.toString(), null, thisContext)
            return
        }
        // The network call runs on the executor thread, and every later step in the block,
        // including the Unity call, stays there.
        mExecutor.submit(Runnable {
            try {
                val conn = userInfoEndpoint.openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
                // Redirects are not followed, so the bearer header is sent only to this URL.
                conn.instanceFollowRedirects = false
                // The whole body is read as UTF-8, and use closes the stream. An HTTP error status
                // makes inputStream throw an IOException.
                val response = Okio.buffer(Okio.source(conn.inputStream)).use { it.readString(Charset.forName("UTF-8")) }
                // A body that is not a JSON object throws a JSONException and leaves the reference
                // unchanged.
                mUserInfoJson.set(JSONObject(response))
            } catch (ioEx: IOException) {
                // On either failure the reference keeps its earlier value, so JSON from a previous
                // fetch may be stored and reported again.
                Log.e(TAG, "fetchUserInfo - Network error when querying userinfo endpoint", ioEx)
            } catch (jsonEx: JSONException) {
                Log.e(TAG, "fetchUserInfo - Failed to parse userinfo response")
            }

            val userInfoEditor = userInfoSharedPref.edit()
            // Stores the JSON text, or "null" if nothing has been fetched.
            userInfoEditor.putString(USER_INFO, mUserInfoJson.toString())
            userInfoEditor.apply()

            // Gson reads "null" as no object, so the user ID is then null.
            val sub = Gson().fromJson(mUserInfoJson.toString(), UserInfoModel::class.java)?.sub
            unitySendMessageListener.UserInfoFetched(mUserInfoJson.toString(), sub, thisContext)
        })
    }

    fun SignOut() {
        val currentState: AuthState = mStateManager!!.getCurrent(thisContext)

        // The new state keeps only the service configuration and, if present, the last
        // registration response, and the configuration must be non-null. Tokens and the
        // authorization response are dropped.
        val clearedState = AuthState(currentState.authorizationServiceConfiguration!!)
        if (currentState.lastRegistrationResponse != null) {
            clearedState.update(currentState.lastRegistrationResponse)
        }
        mStateManager!!.replace(clearedState)

        val editor = tokenSharedPref.edit()
        editor.clear()
        editor.apply()

        // Clearing the login flag stops the next construction from refreshing.
        val loginStateEditor = loginStateSharedPref.edit()
        loginStateEditor.clear()
        loginStateEditor.apply()

        val userInfoEditor = userInfoSharedPref.edit()
        userInfoEditor.clear()
        userInfoEditor.apply()


        // The text is replaced on the shared layout, so a login toast shown afterwards sets its
        // own text again.
        val textToast = customLoginToastLayout.findViewById<TextView>(R.id.custom_toast_message)
        textToast.text = thisActivity.resources.getString(R.string.text_logout_toast)

        val toast = Toast(thisContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = customLoginToastLayout
        toast.show()

        // Unity is told only after the state and all stored preferences have been reset.
        unitySendMessageListener.OnLogout(thisContext)

    }
    private fun processAuthorization() {
    }
}
