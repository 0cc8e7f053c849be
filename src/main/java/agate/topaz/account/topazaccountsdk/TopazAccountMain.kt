/*
 * Drives the account login for a Unity host from a fragment that has no view. Initialize must run
 * first: it stores the activity and context, opens three SharedPreferences files, checks for a
 * configuration change, writes the server settings into the ConfigurationSettings companion and
 * prepares the login. LoginFromWrapper starts authentication with this fragment as host, and
 * onActivityResult passes the returned Intent to TokenResult. The getters read the stored
 * preferences, so each one depends on Initialize having opened them.
 */
package agate.topaz.account.topazaccountsdk

import agate.topaz.account.topazaccountsdk.agatelogin.AgateLogin
import agate.topaz.account.topazaccountsdk.agatelogin.Configuration
import agate.topaz.account.topazaccountsdk.agatelogin.TokenResult
import agate.topaz.account.topazaccountsdk.agatelogin.UserInfoModel

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson

/* Fragment that houses the Unity API functions: starts the login request, handles the token result
* and reads the stored token and user info. The server settings are kept in the ConfigurationSettings class.
*
* */

class TopazAccountMain: Fragment() {
    //Account SDK Main Items
    private val TAG = "TOPAZ_ACCOUNT_LOGS"
    private val urlBuilder = UrlBuilder()
    private val unitySendMessageListener = UnitySendMessageListener()

    // Agate Login Request
    private var thisFragmentActivity: Activity = Activity()
    /**
     * Stays null until Initialize runs, and onActivityResult checks it to tell whether Initialize
     * has run.
     */
    private var contextActivity: Context? = null
    private var tokenResult: TokenResult? = null
    private val agateLogin = AgateLogin()
    private var connectivityManager: ConnectivityManager? = null

    /**
     * The same string is both the preferences file name and the key inside it, and the same holds
     * for LOGIN_STATE and USER_INFO.
     */
    val ACCESS_TOKEN_PREF_NAME = "token-agateid"
    private val LOGIN_STATE = "login-state"
    private val USER_INFO = "user_info"
    private var tokenSharedPref: SharedPreferences? = null
    private var loginStateSharedPref: SharedPreferences? = null
    private var userInfoSharedPref: SharedPreferences? = null

    private var baseUriState: String? = null
    private var gameTitle: String? = null
    var gameId: String = "gameId"

    fun Initialize(activity: Activity, contextActivity: Context, baseUriState: String, gameId: String, scope: String,
                   redirectUrl: String, gameTitle: String) {
        thisFragmentActivity = activity
        this.baseUriState = baseUriState
        this.contextActivity = contextActivity
        this.gameId = gameId
        this.gameTitle = gameTitle

        // TokenResult, login preparation, result handling and sign-out run only on API 19 (KITKAT)
        // and above; on lower versions tokenResult stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            tokenResult = TokenResult(thisFragmentActivity, contextActivity, this@TopazAccountMain)
        }

        //Get SharedPref
        loginStateSharedPref = contextActivity.getSharedPreferences(LOGIN_STATE, Context.MODE_PRIVATE)
        tokenSharedPref = contextActivity.getSharedPreferences(ACCESS_TOKEN_PREF_NAME, Context.MODE_PRIVATE)
        userInfoSharedPref = contextActivity.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)

        //Check whether the configuration has changed.
        val configuration = Configuration().getInstance(this.contextActivity)
        // When a change is detected, only a toast is shown, and the method returns before
        // connectivityManager and the ConfigurationSettings values are set and before PrepareLogin
        // and OnInitializedAccount run.
        if (configuration!!.hasConfigurationChanged(this.contextActivity)) {
            Toast.makeText(thisFragmentActivity.applicationContext,
                    "Configuration change detected", Toast.LENGTH_SHORT).show()
            return
        }

        connectivityManager = thisFragmentActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // These companion values are shared by every instance, so a later Initialize overwrites
        // them.
        ConfigurationSettings.mDiscoveryUri = urlBuilder.DiscoveryUrl(baseUriState)
        ConfigurationSettings.mGameId = gameId
        ConfigurationSettings.mScope = scope
        ConfigurationSettings.mRedirectUri = Uri.parse(redirectUrl)

        // Called after connectivityManager is assigned above, because PrepareLogin dereferences
        // it.
        PrepareLogin(this.contextActivity!!)
        unitySendMessageListener.OnInitializedAccount(this.contextActivity!!)
    }

    fun PrepareLogin(contextActivity: Context) {
        // Preparation runs only when an active network exists and is connected; otherwise the
        // method does nothing.
        if (connectivityManager!!.activeNetworkInfo != null && connectivityManager!!
                        .activeNetworkInfo.isConnected) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) agateLogin.PrepareLogin(contextActivity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Recreate TokenResult before handling the result
        if(contextActivity != null) {
            // The instance is rebuilt from the stored activity and context, so the result is
            // handled by a TokenResult bound to this fragment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                tokenResult = TokenResult(thisFragmentActivity, contextActivity!!, this@TopazAccountMain)
            }

            // requestCode is not checked. Null data gives OnAuthFailed even when the result was
            // canceled. Data with RESULT_CANCELED gives OnCanceled, and any other result goes to
            // AuthResult. Below KITKAT, a non-canceled result is not reported.
            if(data != null) {
                Log.d(TAG, "onActivityResult - GETTING INTENT RESULT")
                if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(TAG, "onActivityResult - CANCELED INTENT")
                    unitySendMessageListener.OnCanceled(contextActivity!!)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    if (tokenResult != null) tokenResult!!.AuthResult(data)
                    else unitySendMessageListener.OnAuthFailed("Internal error, please relogin.", contextActivity!!)
                }
            } else {
                unitySendMessageListener.OnAuthFailed("Internal error, please relogin.", contextActivity!!)
            }
        } else {
            // Without a context, the one-argument OnAuthFailed overload is used.
            unitySendMessageListener.OnAuthFailed("Internal Error.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No layout is inflated, so the fragment has no UI.
        return null
    }

    /* * * * * * *
    begin Unity API function area.
    * */

    fun CheckLoginState(): Boolean {
        // Returns false when no login state has been stored.
        return loginStateSharedPref!!.getBoolean(LOGIN_STATE, false)
    }

    fun GetToken(): String? {
        // Returns "NO TOKEN" when no token is stored, so the result is not null in that case.
        return tokenSharedPref!!.getString(ACCESS_TOKEN_PREF_NAME, "NO TOKEN")
    }

    fun LoginFromWrapper() {
        agateLogin.startAuth(this@TopazAccountMain, contextActivity!!)
    }

    fun GetUserIDInfo(): String? {
        // "NULL" marks a missing entry. A stored JSON such as {"sub":"x"} yields "x", and a
        // missing entry yields null without parsing.
        val json = userInfoSharedPref!!.getString(USER_INFO, "NULL")
        val gson = Gson()
        val userInfoObject =
                if (json != "NULL") gson.fromJson<UserInfoModel>(json, UserInfoModel::class.java)
                else null
        return userInfoObject?.sub
    }

    fun GetUserInfoJSON(): String? {
        return userInfoSharedPref!!.getString(USER_INFO, "NULL")
    }

    fun SignOut() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // Requires Initialize to have run on KITKAT or later, since tokenResult is only set
            // there.
            tokenResult!!.SignOut()
    }
}
