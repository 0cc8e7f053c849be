/*
 * Exposes the hub to Unity as plain method calls. Init stores the activity, initializes the
 * TopazHubMainView fragment and tells Unity it is ready; before Init, every other call only logs.
 * The Show methods run on the UI thread and close any open overlay. They then set the tab to open,
 * inflate a wrapper over the activity content and add or reattach the hub fragment under one tag.
 * Minimize and Close forward on the UI thread, while the token and status calls run on the
 * caller's thread.
 */
package agate.topaz.hub.topazhubsdk

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.unity3d.player.UnityPlayer

class TopazHubUnityWrapper {
    val TAG = "TOPAZ_HUB_SDK"
    private val topazHub = TopazHubMainView()
    /**
     * Set only at the end of Init; every other public method checks it first.
     */
    private var isInitialized = false
    var activity: Activity? = null
    /**
     * Content root of the activity and the last inflated wrapper, both filled in by InflateView.
     */
    private var layoutActivity: FrameLayout? = null
    private var wrapperView: View? = null

    fun Init(activity: Activity,
             contextActivity: Context,
             langCodes: Array<String>,
             langNames: Array<String>,
             langDefaultString: String,
             darkMode: String,
             baseUrlState: String,
             gameId: String,
             gameTitle: String) {

        this.activity = activity

        topazHub.Initialize(
                activity,
                contextActivity,
                langCodes,
                langNames,
                langDefaultString,
                darkMode,
                baseUrlState,
                gameId,
                gameTitle
        )

        UnityPlayer.UnitySendMessage("TopazObject", "OnInitializeHub", "true")
        isInitialized = true
    }

    /**
     * Inflates v_wrapper without a parent and appends it to android.R.id.content, so each call
     * adds one more wrapper view. Each Show method calls this before the fragment transaction that
     * targets R.id.wrapper_fragment.
     */
    fun InflateView() {
        activity!!.apply {
            layoutActivity = findViewById(android.R.id.content)
            wrapperView = LayoutInflater.from(this).inflate(R.layout.v_wrapper, null, false)
        }
        layoutActivity!!.addView(wrapperView)
    }

    fun ShowOverlay() {
        if (isInitialized) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    // On the UI thread, CloseOverlay's runOnUiThread runs at once, so the old
                    // overlay closes before the new one is set up.
                    CloseOverlay()
                    // Plain ShowOverlay opens tab 0 with no alias.
                    topazHub.tabIndexOpen = 0
                    topazHub.tabIndexAlias = null
                    InflateView()

                    // Looked up by tag. If the fragment is absent, this is the first show and it
                    // is added into the wrapper container; if it is detached, it is reattached. If
                    // it is already attached, nothing is committed.
                    val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                    if (fragment == null) {
                        activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                    } else {
                        if (fragment.isDetached) {
                            activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                        }
                    }
                }
            })
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    fun ShowOverlayByIndex(tabIndexString: String?) {
        if (isInitialized) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    CloseOverlay()
                    // A null string throws at !!, and a non-numeric one makes toInt throw
                    // NumberFormatException, both on the UI thread; "2" selects tab index 2.
                    val tabIndexInt = tabIndexString!!.toInt()
                    topazHub.tabIndexOpen = tabIndexInt
                    InflateView()

                    val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                    if (fragment == null) {
                        activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                    } else {
                        if (fragment.isDetached) {
                            activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                        }
                    }
                }
            })
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    fun ShowOverlayByTabAlias(tabAlias: String?) {
        if (isInitialized) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    CloseOverlay()

                    // Only the alias is assigned; tabIndexOpen keeps whatever value it last had.
                    topazHub.tabIndexAlias = tabAlias
                    InflateView()

                    val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                    if (fragment == null) {
                        activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                    } else {
                        if (fragment.isDetached) {
                            activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                        }
                    }

                }
            })
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    fun MinimizeOverlay() {
        if (isInitialized) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    topazHub.MinimizeOverlay()
                }
            })
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    fun CloseOverlay() {
        if (isInitialized) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    topazHub.CloseOverlay()
                }
            })
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    /**
     * userId!! throws NullPointerException on null even after the initialization check. Unlike the
     * overlay calls, this runs on the caller's thread.
     */
    fun InjectAgateAccessToken(accessToken: String, userId: String?) {
        if (isInitialized) {
            topazHub.InjectAgateAccessToken(accessToken, userId!!)
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    fun RemoveAgateAccessToken() {
        if (isInitialized) {
            topazHub.RemoveAgateAccessToken()
        } else
            Log.d(TAG, "Topaz Hub is not initialized")
    }

    /**
     * Returns the fragment's status as text, or "0" before Init.
     */
    fun CheckOverlayStatus(): String {
        if (isInitialized) {
            return topazHub.CheckOverlayStatus().toString()
        } else {
            Log.d(TAG, "Topaz Hub is not initialized")
            return "0"
        }
    }
}
