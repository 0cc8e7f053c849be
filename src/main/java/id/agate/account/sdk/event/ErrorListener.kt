/*
 * Callback contract delivering an AccountException to implementers that report errors.
 */
package id.agate.account.sdk.event

import id.agate.account.sdk.AccountException

interface ErrorListener {
    fun onError(exception: AccountException)
}
