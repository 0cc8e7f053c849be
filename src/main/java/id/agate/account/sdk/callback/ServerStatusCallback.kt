/*
 * Callback that delivers a ServerStatus together with an AccountException.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.model.ServerStatus

fun interface ServerStatusCallback : BaseCallback<ServerStatus> {}
