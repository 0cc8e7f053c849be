/*
 * Wraps an IdTokenCallback so each ID-token result is passed to an optional hook and then
 * serialized with its identifier into a CallbackPayload. IdTokenResult is a plain class, not a
 * data class, so it has no generated equals, hashCode or copy.
 */
package id.agate.account.sdk.unitywrapper.callbackresult

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.callback.IdTokenCallback
import id.agate.account.sdk.model.IdToken
import id.agate.account.sdk.unitywrapper.CallbackPayload
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

class IdTokenResult(
    val idToken: IdToken?,
    val error : ErrorForUnity? = null
) {
    val toJson : String
        get() {
            return JsonUtils.gson.toJson(this)
        }
    companion object{
        fun callbackResult(
            identifier:String,
            extraCallback : ((identifier: String,idToken : IdToken?,error : AccountException?)->Unit)? = null
        ):IdTokenCallback
        {
            return IdTokenCallback { idToken, error ->
                extraCallback?.invoke(identifier,idToken,error)
                CallbackPayload(
                    identifier = identifier,
                    value = IdTokenResult(idToken,ErrorForUnity.fromAccountExceptionNullable(error)).toJson
                ).sendCallbackMessage()
            }

        }
    }
}
