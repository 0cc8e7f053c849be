/*
 * Wraps an ExceptionCallback for operations whose only outcome is an optional error. Each call
 * runs an optional hook, then sends the identifier and a serialized ErrorResult as a
 * CallbackPayload.
 */
package id.agate.account.sdk.unitywrapper.callbackresult

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.callback.ExceptionCallback
import id.agate.account.sdk.unitywrapper.CallbackPayload
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

data class ErrorResult(
    val error : ErrorForUnity?
) {
    val toJson : String
        get() {
            return JsonUtils.gson.toJson(this)
        }

    companion object{
        fun callbackResult(
            identifier:String,
            extraCallback : ((identifier: String,error : AccountException?)->Unit)? = null
        ) : ExceptionCallback
        {
            return ExceptionCallback { error ->
                extraCallback?.invoke(identifier,error)
                // A message is sent even when error is null, so the receiver hears of success as
                // well as failure.
                CallbackPayload(identifier = identifier, value = ErrorResult(ErrorForUnity.fromAccountExceptionNullable(error)).toJson).sendCallbackMessage()
            }

        }
    }

}
