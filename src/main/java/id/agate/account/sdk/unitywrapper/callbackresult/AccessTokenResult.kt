/*
 * Adapts an AccessTokenCallback so each result first goes to an optional hook. It is then
 * serialized, with the caller's identifier, into a CallbackPayload that is sent on.
 * AccessTokenResult is the shape that gets serialized, and neither the token nor the error is
 * given a default.
 */
package id.agate.account.sdk.unitywrapper.callbackresult

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.callback.AccessTokenCallback
import id.agate.account.sdk.model.AccessToken
import id.agate.account.sdk.unitywrapper.CallbackPayload
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

data class AccessTokenResult(
    val accessToken: AccessToken?,
    val error : ErrorForUnity? = null
) {
    /**
     * Rebuilt on every read through the shared JsonUtils.gson instance, so it reflects the fields
     * at that moment.
     */
    val toJson : String
        get() {
            return JsonUtils.gson.toJson(this)
        }

    companion object{
        fun callbackResult(
            identifier:String,
            extraCallback : ((identifier: String, accessToken : AccessToken?, error : AccountException?)->Unit)? = null
        ) :AccessTokenCallback{
            return AccessTokenCallback { accessToken, error ->
                extraCallback?.invoke(identifier,accessToken,error)

                CallbackPayload(
                    identifier = identifier,
                    value = AccessTokenResult(
                        accessToken,
                        ErrorForUnity.fromAccountExceptionNullable(error)
                    ).toJson
                ).sendCallbackMessage()
            }

        }
    }
}
