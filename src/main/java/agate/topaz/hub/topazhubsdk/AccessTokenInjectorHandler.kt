/*
 * Stores an access token and a user id in two private SharedPreferences files, clears them again,
 * and tells the Unity side through UnitySendMessageListener after each change.
 * InjectAgateAccessToken opens both files and keeps them in fields, so RemoveAgateAccessToken must
 * run only after it; otherwise its !! dereferences throw.
 */
package agate.topaz.hub.topazhubsdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class AccessTokenInjectorHandler {
    private var tokenSharedPref : SharedPreferences? = null

    private var userIdSharedPref : SharedPreferences? = null

    // agate log filter
    private val TAG_OVERLAY = "TOPAZ-OVERLAY"

    // send message to adapter unity
    private var unitySendMessageListener = UnitySendMessageListener()

    // preference token name
    val TOKEN_PREF_NAME = "token-agateid"
    private val USER_ID_PREF_NAME = "user_info"

    // inject agate access token
    fun InjectAgateAccessToken(agateToken : String?, userId: String?, contextActivity: Context) {

        // Each value lives in its own file under a key equal to that file's name, e.g. the token
        // is stored under "token-agateid" in the file "token-agateid".
        tokenSharedPref = contextActivity.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE)
        userIdSharedPref = contextActivity.getSharedPreferences(USER_ID_PREF_NAME, Context.MODE_PRIVATE)

        val tokenEditor = tokenSharedPref!!.edit()
        // Old entries are wiped before writing, and a null argument is stored as "No Data" rather
        // than left missing.
        tokenEditor.clear().apply()

        if(agateToken != null){
            tokenEditor.putString(TOKEN_PREF_NAME, agateToken).apply()
        }else{
            tokenEditor.putString(TOKEN_PREF_NAME, "No Data").apply()
        }

        val userIdEditor = userIdSharedPref!!.edit()
        userIdEditor.clear().apply()

        if(userId != null){
            userIdEditor.putString(USER_ID_PREF_NAME, userId).apply()
        }else{
            userIdEditor.putString(USER_ID_PREF_NAME, "No Data").apply()
        }

        Log.d(TAG_OVERLAY, "Agate access token is injected. " + userId + " " + contextActivity)
        // Unity is notified only after both values have been queued for writing.
        unitySendMessageListener.OnAgateTokenAndUserIdIsInjected()
    }

    // remove agate access token and user id
    fun RemoveAgateAccessToken() {
        // Clears the files opened by the last injection, since this method opens no files of its
        // own.
        val tokenEditor = tokenSharedPref!!.edit()
        tokenEditor.clear().apply()

        val userIdEditor = userIdSharedPref!!.edit()
        userIdEditor.clear().apply()

        Log.d(TAG_OVERLAY, "Agate access token is removed")
        unitySendMessageListener.OnAgateTokenAndUserIdIsDeleted()
    }
}
