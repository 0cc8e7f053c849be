/*
 * Callback that delivers a Set of Strings with an AccountException.
 */
package id.agate.account.sdk.callback

fun interface StringSetCallback : BaseCallback<Set<String>> {}
