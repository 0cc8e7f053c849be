/*
 * Forwards login events to the Unity object "TopazObject" and, for most events, to a TopazListener
 * as well, passing the Android Context along. OnAuthorized only stores the token values.
 * UserInfoFetched later sends those values together with the user ID as one pipe-separated string.
 * For that reason OnAuthorized has to run before UserInfoFetched.
 */
package agate.topaz.account.topazaccountsdk

import android.content.Context

import com.unity3d.player.UnityPlayer

class UnitySendMessageListener {
    val TAG : String = "UnitySendMessage"
    val topazListener : TopazListener = TopazListener()

    /**
     * Each field starts as a fixed literal string and is sent unchanged if UserInfoFetched runs
     * before OnAuthorized. The exception is userId, which UserInfoFetched overwrites first.
     */
    var userId : String? = "USER_ID"
    var accessToken : String? = "ACCESS_TOKEN"
    var expireAt : String? = "EXPIRE_AT"
    var refreshToken : String? = "REFRESH_TOKEN"
    var idToken : String? = "ID_TOKEN"

    fun OnInitializedAccount(context: Context) {
        SendUnityMessage("InternalOnInitializedAccount", "true")
        topazListener.onInitializedAccount(context)
    }

    fun OnStartLogin(context: Context){
        SendUnityMessage("InternalOnStartLogin", "START LOGIN")
        topazListener.onStartLogin(context)
    }

    fun OnError(error: String?, context: Context) {
        // error!! throws NullPointerException on a null error, so neither Unity nor the listener
        // receives anything.
        SendUnityMessage("InternalOnError", error!!)
        topazListener.onError(error, context)
    }

    fun OnError(error: String?) {
        SendUnityMessage("InternalOnError", error!!)
    }

    fun OnCanceled(context: Context) {
        SendUnityMessage("InternalOnCanceled", "AUTHORIZATION RESULT CANCELED")
        topazListener.onCanceled(context)
    }

    fun OnAuthorized(passedAccessToken: String?, passedExpireAt: Long, passedRefreshToken: String?, passedIdToken: String?) {
        accessToken = passedAccessToken
        // The Long is stored as its decimal text, for example 3600 becomes "3600".
        expireAt = passedExpireAt.toString()
        refreshToken = passedRefreshToken
        idToken = passedIdToken
    }

    fun UserInfoFetched(userInfo: String?, userId: String?, context: Context) {
        this.userId = userId
        // Unity gets five fields and the listener gets six, with userInfo appended. A null field
        // is rendered as "null", so tokens "a", "3600", null, "x" with user "u" give
        // "a|3600|null|x|u".
        SendUnityMessage("InternalOnAuthSuccess", "$accessToken|$expireAt|$refreshToken|$idToken|$userId")
        topazListener.onAuthorizedAndUserInfoFetched("$accessToken|$expireAt|$refreshToken|$idToken|$userId|$userInfo", context)
    }

    fun OnUserInfo(userInfo: String) {
        SendUnityMessage("InternalOnUserInfo", userInfo)
    }

    fun OnStateChanged(state: Int) {
        SendUnityMessage("InternalOnStateChanged", state.toString())
    }

    fun OnAuthFailed(error: String, context: Context) {
        SendUnityMessage("InternalOnAuthFailed", error)
        topazListener.onAuthFailed(error, context)
    }

    fun OnAuthFailed(error: String) {
        SendUnityMessage("InternalOnAuthFailed", error)
    }

    fun OnLogout(context: Context) {
        SendUnityMessage("InternalOnLogout", "SIGN OUT")
        topazListener.onSignOut(context)
    }

    fun SendUnityMessage(methodName: String, parameter: String)
    {
        // Every message goes to the GameObject named "TopazObject", and methodName selects the
        // method called on it.
        UnityPlayer.UnitySendMessage("TopazObject", methodName, parameter)
    }
}
