/*
 * Wraps an AuthStateEnumCallback so each auth-state result reaches an optional hook and is then
 * serialized with its identifier into a CallbackPayload. Unlike the token and user-info results,
 * the state in the message is never null.
 */
package id.agate.account.sdk.unitywrapper.callbackresult

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.callback.AuthStateEnumCallback
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.unitywrapper.CallbackPayload
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

data class AuthStateResult(
    val authState: AuthStateEnum,
    val error : ErrorForUnity? = null) {
    val toJson : String
        get() {
            return JsonUtils.gson.toJson(this)
        }


    companion object{
        fun callbackResult(
            identifier:String,
            extraCallback : ((identifier: String,authState : AuthStateEnum?,error : AccountException?)->Unit)?=null
        ):AuthStateEnumCallback
        {
            return AuthStateEnumCallback { authState, error ->
                extraCallback?.invoke(identifier,authState,error)
                CallbackPayload(
                    identifier = identifier,
                    value = AuthStateResult(
                        authState = authState ?: AuthStateEnum.Unauthorized,
                        ErrorForUnity.fromAccountExceptionNullable(error)
                    ).toJson
                ).sendCallbackMessage()

            }
        }
    }
}
