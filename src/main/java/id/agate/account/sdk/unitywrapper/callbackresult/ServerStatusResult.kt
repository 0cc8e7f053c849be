/*
 * Wraps a ServerStatusCallback so each status check runs an optional hook and then sends a
 * CallbackPayload carrying the identifier and a JSON ServerStatusResult. Because serverStatus is
 * non-null in that result, the receiver always gets a status.
 */
package id.agate.account.sdk.unitywrapper.callbackresult

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.callback.ServerStatusCallback
import id.agate.account.sdk.model.ServerStatus
import id.agate.account.sdk.unitywrapper.CallbackPayload
import id.agate.account.sdk.unitywrapper.model.ErrorForUnity
import id.agate.account.sdk.unitywrapper.utils.JsonUtils

class ServerStatusResult(
    val serverStatus: ServerStatus,
    val error : ErrorForUnity?=null
) {
    val toJson : String
        get() {
            return JsonUtils.gson.toJson(this)
        }


    companion object{
        fun callbackResult(
            identifier:String,
            extraCallback : ((identifier: String,serverStatus : ServerStatus?,error : AccountException?)->Unit)? = null
        ) : ServerStatusCallback
        {
            return ServerStatusCallback { serverStatus, error ->
                extraCallback?.invoke(identifier,serverStatus,error)
                CallbackPayload(
                    identifier = identifier,
                    value = ServerStatusResult(
                        serverStatus = serverStatus ?: ServerStatus.Unhealthy,
                        ErrorForUnity.fromAccountExceptionNullable(error)
                    ).toJson
                ).sendCallbackMessage()
            }

        }
    }

}
