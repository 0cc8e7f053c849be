/*
 * Callback that delivers a String value together with an AccountException.
 */
package id.agate.account.sdk.callback

fun interface StringCallback : BaseCallback<String> {}
