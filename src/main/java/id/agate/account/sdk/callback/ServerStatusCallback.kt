package id.agate.account.sdk.callback

import id.agate.account.sdk.model.ServerStatus

/**
 * Receives a ServerStatus result, or an AccountException on failure.
 */
interface ServerStatusCallback : BaseCallback<ServerStatus> {}
