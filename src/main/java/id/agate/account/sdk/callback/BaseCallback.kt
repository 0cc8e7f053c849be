/*
 * Shared callback shape: a nullable value and a nullable AccountException, sometimes both set.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.AccountException

fun interface BaseCallback<T> {
  operator fun invoke(value: T?, exception: AccountException?)
}
