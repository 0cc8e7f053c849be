/*
 * Bridges a Unity game to the hub overlay and the account component: Unity calls these methods,
 * which check the flags set by Init and forward the call to TopazHubMainView or TopazAccountMain.
 * Init must run first; until then both flags are false and every call only logs or returns a
 * placeholder. View and fragment work is posted to the UI thread, where InflateView makes sure a
 * v_wrapper view sits in the activity's content frame so the hub and account fragments can be
 * added into its wrapper_fragment container under fixed tags. Results reach Unity through
 * UnitySendMessage on TopazObject or as return values of the getters.
 */
package agate.topaz.hub.topazandroidwrapperunity

import agate.topaz.account.topazaccountsdk.TopazAccountMain
import agate.topaz.hub.topazhubsdk.R
import agate.topaz.hub.topazhubsdk.TopazHubMainView

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.unity3d.player.UnityPlayer

class TopazUnityWrapper {
    //For logging
    val TAG = "TOPAZ_SDK"

    //Activity Calls
    var activity: Activity? = null
    /**
     * Activity's content FrameLayout, looked up again on each InflateView call and used as the
     * parent of the wrapper view.
     */
    private var layoutActivity: FrameLayout? = null
    private var wrapperView: View? = null
    /**
     * Only ShowOverlay changes this: its first branch sets it, and it is cleared when the hub
     * reports it is no longer open, so a close made inside the hub is noticed only on the next
     * ShowOverlay.
     */
    private var isOverlayOpened = false

    //SDK classes
    val topazHub = TopazHubMainView()
    val topazAccount = TopazAccountMain()


    //Booleans for Wrapper functions
    private var isAgateAccountEnabled = false
    /**
     * Both flags are fixed by Init and stay false until it runs, so before Init every public
     * method takes its disabled branch.
     */
    private var isOverlayEnabled = false

    //SharedPreferences
    var TOKEN_PREF_NAME_SDK = topazHub.TOKEN_PREF_NAME
    private var sharedPrefSDK: SharedPreferences? = null


    /**
     * Initializes only the enabled components. The language arrays and dark mode go to the hub
     * alone, while scope and redirectUrl go to the account alone.
     */
    fun Init(activity: Activity, contextActivity: Context, langCodes: Array<String>, langNames: Array<String>, langDefaultString: String, darkMode: String, baseUrlState: String, gameId: String, scope: String, redirectUrl: String, gameTitle: String, enableLogin: Boolean, enableOverlay: Boolean) {
        this.activity = activity

        this.isOverlayEnabled = enableOverlay
        this.isAgateAccountEnabled = enableLogin

        if(enableOverlay) {
            topazHub.Initialize(activity, contextActivity, langCodes, langNames, langDefaultString, darkMode, baseUrlState, gameId, gameTitle)
        }
        else {
            Log.d(TAG, "Overlay is disabled")
        }

        if(enableLogin) {
            topazAccount.Initialize(activity, contextActivity, baseUrlState, gameId, scope, redirectUrl, gameTitle)

            // Posted to the UI thread, so unless Init is itself called on that thread, this work
            // runs after Init returns and after the OnInitialize message below is sent.
            this.activity!!.runOnUiThread(object: Runnable {
                override fun run() {
                    // The wrapper container must exist before the add below targets
                    // R.id.wrapper_fragment. The tag lookup keeps a repeated Init from adding the
                    // account fragment twice. The fragment is added and then detached in a second
                    // commit, so it stays registered with the fragment manager without a visible
                    // view.
                    InflateView()

                    //Add Topaz Account
                    if(activity.fragmentManager.findFragmentByTag("TOPAZACCOUNTFRAGMENT") == null) {
                        //Attach Fragment
                        this@TopazUnityWrapper.activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazAccount as Fragment,"TOPAZACCOUNTFRAGMENT").commit()
                        //Detach Fragment
                        this@TopazUnityWrapper.activity!!.fragmentManager.beginTransaction().detach(topazAccount as Fragment).commit()
                    }
                }
            })
        }
        else {
            Log.d(TAG, "AgateAccount is disabled")
        }

        // Sent with "true" on every Init, even when both features are disabled, and without
        // waiting for the posted fragment work.
        UnityPlayer.UnitySendMessage("TopazObject","OnInitialize","true")
    }

    //Function for setting up layout
    fun InflateView() {
        // Needs the activity stored by Init and must run on the UI thread; every caller shown
        // invokes it from a runOnUiThread runnable.
        layoutActivity = this.activity!!.findViewById<FrameLayout>(android.R.id.content)
        // The copy of v_wrapper still in the activity's content view is used again; a new one is
        // added only when there is none, first or after the hub's CloseOverlay removed it.
        if (wrapperView?.parent == layoutActivity) return
        wrapperView = LayoutInflater.from(this.activity).inflate(R.layout.v_wrapper, null, false)

        layoutActivity!!.addView(wrapperView)
    }

    //Open HUB overlay
    fun ShowOverlay() {
        if(isOverlayEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    if(isOverlayOpened == false) {
                        // A plain open always starts at tab 0 with no alias, which clears values
                        // left by ShowOverlayByIndex or ShowOverlayByTabAlias.
                        topazHub.tabIndexOpen = 0
                        topazHub.tabIndexAlias = null
                        InflateView()

                        // A fragment that is already tagged is reattached if detached rather than
                        // added, since the same instance cannot be added twice.
                        if (activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT") == null) {
                            //Attach Fragment
                            activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                        } else {
                            //Add Detached Fragment
                            if (topazHub.isDetached) {
                                activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                            }
                        }

                        // Set once the commits are queued, not when the hub actually shows.
                        isOverlayOpened = true
                    }
                    else {
                        // The flag can be stale if the hub closed itself. When the hub reports
                        // closed, the flag is cleared, Unity is told "false", and ShowOverlay is
                        // called again, which posts a new runnable that now takes the opening
                        // branch.
                        if(!topazHub.CheckIfOverlayIsOpen()) {
                            isOverlayOpened = false
                            UnityPlayer.UnitySendMessage("TopazObject", "ReceiveOverlayStateFromSDK", isOverlayOpened.toString())
                            ShowOverlay()
                        }
                        else {
                            Log.d(TAG,"Overlay is opened.")
                        }
                    }
                }
            })
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }

    //Open HUB overlay at a tab index
    fun ShowOverlayByIndex(tabIndexString: String?) {
        if(isOverlayEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    // Throws on a null or non-numeric string; for example "2" sets tabIndexOpen to
                    // 2. Unlike ShowOverlay, this path leaves tabIndexAlias and isOverlayOpened
                    // unchanged and does not ask whether the hub is already open.
                    var tabIndex = Integer.parseInt(tabIndexString!!)
                    topazHub.tabIndexOpen = tabIndex

                    InflateView()
                    val myFragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                    if(myFragment == null) {
                        //Attach Fragment
                        activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub,"TOPAZFRAGMENT").commit()
                    }
                    else {
                        //Add Detached Fragment
                        if (myFragment.isDetached) {
                            activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                        }
                    }
                }
            })
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }


    //Open HUB overlay at a tab alias
    fun ShowOverlayByTabAlias(tabAlias: String?) {
        if(isOverlayEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    // Only the alias is set here; tabIndexOpen keeps whatever value the last open
                    // left.
                    topazHub.tabIndexAlias = tabAlias

                    InflateView()
                    val myFragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                    if(myFragment == null) {
                        //Attach Fragment
                        activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub,"TOPAZFRAGMENT").commit()
                    }
                    else {
                        //Add Detached Fragment
                        if (myFragment.isDetached) {
                            activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                        }
                    }

                }
            })
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }

    //Minimize HUB overlay
    fun MinimizeOverlay() {
        if(isOverlayEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    // Minimizing and closing are left to the hub. isOverlayOpened is not updated
                    // here and is corrected later by the CheckIfOverlayIsOpen test in ShowOverlay.
                    topazHub.MinimizeOverlay()
                }
            })
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }

    //Close HUB overlay
    fun CloseOverlay() {
        if(isOverlayEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    topazHub.CloseOverlay()
                }
            })
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }

    //Inject data here
    fun InjectAgateAccessToken(accessToken: String, userId: String?) {
        // Runs on the caller's thread rather than being posted to the UI thread; a null userId
        // throws at the !! before the hub is reached.
        if (isOverlayEnabled) {
            topazHub.InjectAgateAccessToken(accessToken, userId!!)
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }

    fun RemoveAgateAccessToken() {
        if (isOverlayEnabled) {
            topazHub.RemoveAgateAccessToken()
        }
        else {
            Log.d(TAG,"Overlay is disabled")
        }
    }

    //Unity function for Login
    fun DoUnityLogin() {
        // Login and sign-out are posted to the UI thread, and their outcome is not returned to the
        // caller.
        if(isAgateAccountEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    topazAccount.LoginFromWrapper()
                }
            })
        }
        else {
            Log.d(TAG,"AgateAccount is disabled")
        }
    }


    //Unity function for Logout
    fun LogoutFromUnity() {
        if(isAgateAccountEnabled) {
            this.activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    topazAccount.SignOut()
                }
            })
        }
        else {
            Log.d(TAG,"AgateAccount is disabled")
        }
    }

    //Function for providing current login state
    fun CheckLoginStateFromSDK(): Boolean {
        // The getters from here on answer synchronously on the caller's thread. When the account
        // is disabled, they log and return false or fixed placeholder text instead of calling it.
        return if(isAgateAccountEnabled) {
            topazAccount.CheckLoginState()
        }
        else {
            Log.d(TAG,"AgateAccount is disabled")
            return false
        }
    }

    //Function for providing token states
    fun GetLoginTokenFromSDK(): String {
        return if(isAgateAccountEnabled) {
            // A null token from the account component throws here instead of being passed to
            // Unity.
            topazAccount.GetToken()!!
        }
        else {
            Log.d(TAG,"AgateAccount is disabled")
            return "No Token - AgateAccount is disabled"
        }
    }

    //Function for providing current user
    fun GetUserID(): String? {
        return if(isAgateAccountEnabled) {
            topazAccount.GetUserIDInfo()
        }
        else {
            Log.d(TAG,"AgateAccount is disabled")
            return "No Data - AgateAccount is disabled"
        }
    }

    //Function for providing Json data of current user
    fun GetUserInfoJSON(): String? {
        return if(isAgateAccountEnabled) {
            topazAccount.GetUserInfoJSON()
        }
        else {
            Log.d(TAG,"AgateAccount is disabled")
            return "No Data - AgateAccount is disabled"
        }
    }
}
