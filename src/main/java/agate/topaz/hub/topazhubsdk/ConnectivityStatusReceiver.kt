package agate.topaz.hub.topazhubsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

/**
 * Registered by TopazHubMainView.Initialize for connectivity changes. On a connected network, while
 * the menu has not been checked yet, it starts the menu self-update and the game's menu override.
 */
class ConnectivityStatusReceiver(private val hub: TopazHubMainView) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        if (networkInfo != null && networkInfo.isConnected && !hub.hasCheckMenuUpdate) {
            Log.d("TOPAZ-CORE", "ConnectivityStatusReceiver - checking menu updates")
            hub.GetOverlayMenuAsyncTask().execute(hub.thisFragmentActivity)
            hub.GetOverrideOverlayMenuAsyncTask().execute(hub.thisFragmentActivity)
        }
    }
}
