/*
 * Forwards SDK-wide events to Unity, as opposed to per-call results. Each callback serializes its
 * argument with Gson and sends it through UnitySendMessage to its own method on the same
 * _AgateNativeListener_ object that CallbackPayload targets. Errors are sent as ErrorForUnity
 * JSON, and auth events are sent as the serialized AuthStateEnum. None of these messages carries
 * an identifier, so Unity cannot tie them to a specific call. The wrapper registers a single
 * instance for all four listener interfaces.
 */
package id.agate.account.sdk.unitywrapper

import android.util.Log
import com.unity3d.player.UnityPlayer
import id.agate.account.sdk.AccountException
import id.agate.account.sdk.event.AuthClearedEnumListener
import id.agate.account.sdk.event.AuthRefreshedEnumListener
import id.agate.account.sdk.event.AuthStateEnumChangedListener
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

class EventListener :
    ErrorListener,
    AuthStateEnumChangedListener,
    AuthRefreshedEnumListener,
    AuthClearedEnumListener {
    override fun onError(exception: AccountException) {
        // Errors are converted to ErrorForUnity before serialization, the same shape
        // CallbackPayload uses for error results.
        val errorJson = JsonUtils.gson.toJson(ErrorForUnity.fromAccountException(exception))
        Log.i(TAG, "onError sending exception: $exception, json: $errorJson")
        UnityPlayer.UnitySendMessage(KEY_GAME_OBJECT_NAME, NAME_ON_ERROR, errorJson)
    }

    override fun onAuthClearedEnum(authStateEnum: AuthStateEnum) {
        val authClearedJson = JsonUtils.gson.toJson(authStateEnum)
        Log.i(TAG, "onAuthCleared sending AuthStateEnum: $authStateEnum, json: $authClearedJson")
        UnityPlayer.UnitySendMessage(KEY_GAME_OBJECT_NAME, NAME_ON_AUTH_CLEARED, authClearedJson)
    }

    override fun onAuthRefreshedEnum(authStateEnum: AuthStateEnum) {
        val authRefreshedJson = JsonUtils.gson.toJson(authStateEnum)
        Log.i(TAG, "onAuthRefreshed sending AuthStateEnum: $authStateEnum, json: $authRefreshedJson")
        UnityPlayer.UnitySendMessage(KEY_GAME_OBJECT_NAME, NAME_ON_AUTH_REFRESHED, authRefreshedJson)
    }

    override fun onAuthStateEnumChanged(authStateEnum: AuthStateEnum) {
        val stateJson = JsonUtils.gson.toJson(authStateEnum)

        Log.i(TAG, "onStateChanged sending AuthStateEnum: $authStateEnum, json: $stateJson")
        UnityPlayer.UnitySendMessage(KEY_GAME_OBJECT_NAME, NAME_ON_AUTH_STATE_CHANGED, stateJson)

        // Every state other than Unauthorized triggers a second message, NativeOnAuthorized, with
        // the same JSON after NativeOnAuthStateChanged, while Unauthorized produces only the
        // state-changed message.
        if (authStateEnum != AuthStateEnum.Unauthorized) {
            Log.i(TAG, "onStateChanged, onAuthorized sending AuthStateEnum: $authStateEnum, json: $stateJson")
            UnityPlayer.UnitySendMessage(KEY_GAME_OBJECT_NAME, NAME_ON_AUTHORIZED, stateJson)
        }
    }

    companion object {
        private const val TAG = "AAWrapper_Event"
        /**
         * Must match the game object name in CallbackPayload, since both classes send their
         * messages to the same Unity object.
         */
        private const val KEY_GAME_OBJECT_NAME = "_AgateNativeListener_"

        /**
         * These method names must exist on the Unity listener object, or UnitySendMessage has no
         * method to deliver the message to.
         */
        private const val NAME_ON_ERROR = "NativeOnError"
        private const val NAME_ON_AUTHORIZED = "NativeOnAuthorized"
        private const val NAME_ON_AUTH_STATE_CHANGED = "NativeOnAuthStateChanged"
        private const val NAME_ON_AUTH_CLEARED = "NativeOnAuthCleared"
        private const val NAME_ON_AUTH_REFRESHED = "NativeOnAuthRefreshed"
    }
}
