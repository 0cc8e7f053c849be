/*
 * Lets Unity scripts drive the account SDK through one TopazAccountMain instance. Init passes the
 * settings to that instance on the calling thread, then on the UI thread adds the wrapper layout
 * to the activity's content view and adds the fragment under a fixed tag. Login and Logout post
 * their work to the UI thread and only log until Init has run, while the getters call straight
 * through.
 */
package agate.topaz.account.topazaccountsdk

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/* Entry point for Unity scripts: initializes Topaz Account and attaches TopazAccountMain as a fragment
* to the given activity.
*
* */

class TopazAccountUnityWrapper {
    //Account SDK
    val TAG = "TOPAZ_ACCOUNT_SDK"
    var activity: Activity? = null
    private var layoutActivity: FrameLayout? = null
    private var wrapperView: View? = null
    private var isInitialized = false

    //Listener
    val unityListener = UnitySendMessageListener()

    //Account Module
    private val topazAccount: TopazAccountMain = TopazAccountMain()

    /**
     * isInitialized becomes true right after the UI block is posted, so that block may not have
     * run yet.
     */
    fun Init(activity: Activity, contextActivity: Context, baseUrlState: String, gameId: String,
             scope: String, redirectUrl: String, gameTitle: String) {
        this.activity = activity
        // Initialize sends OnInitializedAccount itself, unless it returned early on a configuration change.
        topazAccount.Initialize(activity, contextActivity, baseUrlState, gameId, scope, redirectUrl, gameTitle)

        this.activity!!.runOnUiThread {
            // Must come before the transaction, because the container R.id.wrapper_fragment is
            // inside the inflated layout.
            InflateView()

            //Add the fragment once, then detach it
            if (activity.fragmentManager.findFragmentByTag("TOPAZACCOUNTFRAGMENT") == null) {
                this.activity!!.fragmentManager
                        .beginTransaction().add(R.id.wrapper_fragment, topazAccount, "TOPAZACCOUNTFRAGMENT")
                        .commitAllowingStateLoss()

                //Detached Fragment
                this.activity!!.fragmentManager.beginTransaction().detach(topazAccount).commitAllowingStateLoss()
            }
        }
        isInitialized = true
    }

    fun InflateView() {
        // Each call adds a fresh v_wrapper view to the content FrameLayout.
        layoutActivity = activity!!.findViewById(android.R.id.content)
        wrapperView =
                LayoutInflater.from(activity).inflate(R.layout.v_wrapper, null, false)
        layoutActivity!!.addView(wrapperView)
    }

    /* * * * * * *
    Unity API function area.
    * */

    fun Login() {
        if(isInitialized) {
            activity!!.runOnUiThread {
                topazAccount.LoginFromWrapper()
            }
        } else {
            Log.d(TAG, "Topaz Account is not initialized")
        }
    }

    fun Logout() {
        if(isInitialized)
            activity!!.runOnUiThread { topazAccount.SignOut() }
        else
            Log.d(TAG, "Topaz Account is not initialized")
    }

    /**
     * These getters have no isInitialized check, and they need Init because the preferences are
     * only opened in Initialize.
     */
    fun CheckLoginStateFromSDK(): Boolean {
        return topazAccount.CheckLoginState()
    }

    fun GetLoginTokenFromSDK(): String {
        // The !! holds when nothing is stored, because GetToken then returns "NO TOKEN".
        return topazAccount.GetToken()!!
    }

    fun GetUserID(): String? {
        return topazAccount.GetUserIDInfo()
    }

    fun GetUserInfoJSON(): String? {
        return topazAccount.GetUserInfoJSON()
    }
}
