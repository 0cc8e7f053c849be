/*
 * Satisfies IServerStatusChecker by reporting ServerStatus.Healthy with no error on every check,
 * without contacting any server.
 */
package id.agate.account.sdk

import id.agate.account.sdk.callback.ServerStatusCallback
import id.agate.account.sdk.model.ServerStatus

/**
 * Basic server status checker.
 */
internal class AlwaysHealthyServerChecker : IServerStatusChecker {
    override fun checkStatus(callback: ServerStatusCallback) {
        callback(ServerStatus.Healthy, null)
    }
}
