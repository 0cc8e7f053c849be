package id.agate.account.sdk.callback

import id.agate.account.sdk.AccountException

/**
 * Carries only a non-null exception, never a value.
 */
interface ExceptionCallback {
  fun invoke(exception: AccountException)
}
