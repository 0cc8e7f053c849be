/*
 * Wraps a UserInfoCallback so each user-info result goes first to an optional hook and then,
 * serialized with its identifier, into a CallbackPayload that is sent on. Both userInfo and error
 * may be null, and neither is replaced by a default.
 */
package id.agate.account.sdk.unitywrapper.callbackresult

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.callback.UserInfoCallback
import id.agate.account.sdk.model.UserInfo
import id.agate.account.sdk.unitywrapper.CallbackPayload
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

data class UserInfoResult(
    val userInfo: UserInfo?,
    val error : ErrorForUnity? = null
) {
    /**
     * Computed anew on each access through JsonUtils.gson; nothing is cached.
     */
    val toJson : String
        get() {
            return JsonUtils.gson.toJson(this)
        }

    companion object{
        fun callbackResult(
            identifier:String,
            extraCallback : ((identifier: String,userInfo : UserInfo?, error : AccountException?)->Unit)? = null
        ):UserInfoCallback
        {
            return UserInfoCallback { userInfo, error ->
                extraCallback?.invoke(identifier,userInfo,error)
                CallbackPayload(
                    identifier = identifier,
                    value = UserInfoResult(userInfo, ErrorForUnity.fromAccountExceptionNullable(error)).toJson
                ).sendCallbackMessage()
            }
        }
    }
}
