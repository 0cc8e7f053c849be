/*
 * Carries a per-call result to Unity as a caller identifier plus an already-serialized JSON value.
 * The whole object is serialized again with Gson and delivered with UnitySendMessage to
 * NativeOnCallback on the _AgateNativeListener_ game object. sendErrorResult converts an
 * AccountException into ErrorForUnity, wraps it in an ErrorResult and sends it the same way.
 */
package id.agate.account.sdk.unitywrapper

import android.util.Log
import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import id.agate.account.sdk.AccountException
import id.agate.account.sdk.unitywrapper.callbackresult.ErrorResult
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

data class CallbackPayload(
    val identifier: String,
    val value: String,
) {
    /** send a message to a callback receiver in unity*/
    fun sendCallbackMessage() {
        Log.i(TAG, "sendCallbackMessage identifier: $identifier")
        // Because value is already JSON, it is nested as an escaped string, for example
        // {"identifier":"a1","value":"{\"x\":1}"}, so the receiver must parse it twice.
        UnityPlayer.UnitySendMessage(KEY_GAME_OBJECT_NAME, NAME_API_CALLBACK, generatePayloadJson())
    }

    private fun generatePayloadJson() = JsonUtils.gson.toJson(this)

    companion object {
        private const val TAG = "AAWrapper_Callback"
        private const val KEY_GAME_OBJECT_NAME = "_AgateNativeListener_"

        private const val NAME_API_CALLBACK = "NativeOnCallback"

        fun sendErrorResult(identifier: String, exception: AccountException) {
            Log.i(TAG, "sendErrorResult identifier: $identifier, exception: $exception")
            CallbackPayload(
                identifier = identifier,
                value = JsonUtils.gson.toJson(
                    ErrorResult(ErrorForUnity.fromAccountException(exception))
                )
            ).sendCallbackMessage()
        }
    }
}
