/*
 * Reports hub lifecycle and token events to Unity. Each On method forwards a fixed Internal…
 * method name with an empty parameter through SendUnityMessage. That method logs the call and
 * delivers it to the Unity GameObject named TopazObject.
 */
package agate.topaz.hub.topazhubsdk

import android.util.Log

import com.unity3d.player.UnityPlayer

@Suppress("FunctionName")
class UnitySendMessageListener {
    val TAG = "TOPAZ-CORE"

    fun OnInitializedHub() {
        SendUnityMessage("InternalOnInitializedHub", "")
    }

    fun OnOverlayIsOpened() {
        SendUnityMessage("InternalOnOpenOverlay", "");
    }

    fun OnOverlayIsClosed() {
        SendUnityMessage("InternalOnCloseOverlay", "");
    }

    fun OnOverlayIsMinimized() {
        SendUnityMessage("InternalOnMinimizedOverlay", "");
    }

    fun OnOverlayIsMaximized() {
        SendUnityMessage("InternalOnMaximizedOverlay", "");
    }

    fun OnAgateTokenAndUserIdIsInjected() {
        SendUnityMessage("InternalOnAgateAccessTokenInjected", "");
    }

    fun OnAgateTokenAndUserIdIsDeleted() {
        SendUnityMessage("InternalOnAgateAccessTokenDeleted", "");
    }

    /**
     * TopazHubUnityWrapper uses the same object name, so both classes target the one Unity
     * receiver.
     */
    fun SendUnityMessage(methodName: String, parameter: String) {
        Log.i(TAG, "SendUnityMessage(`"+methodName+"`, `"+parameter+"`)")
        UnityPlayer.UnitySendMessage("TopazObject", methodName, parameter)
    }
}
