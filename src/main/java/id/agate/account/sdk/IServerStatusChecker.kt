/*
 * Contract for reporting server health to a ServerStatusCallback rather than as a return value.
 */
package id.agate.account.sdk

import id.agate.account.sdk.callback.ServerStatusCallback

interface IServerStatusChecker {
    fun checkStatus(callback: ServerStatusCallback)
}
