package id.agate.account.sdk.callback

/**
 * Receives a String result, or an AccountException on failure.
 */
interface StringCallback : BaseCallback<String> {}
