package id.agate.account.sdk.callback

import id.agate.account.sdk.AccountException

/**
 * Carries the exception, or null on success; never a value.
 */
fun interface ExceptionCallback {
  operator fun invoke(exception: AccountException?)
}
