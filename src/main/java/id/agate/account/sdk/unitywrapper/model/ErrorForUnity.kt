/*
 * Carries an error code, error and message as plain values, copying them from an AccountException
 * and replacing missing error or message text with empty strings.
 */
package id.agate.account.sdk.unitywrapper.model

import id.agate.account.sdk.AccountException

data class ErrorForUnity(val code: Int, val error: String, val message: String) {
    companion object {
        fun fromAccountException(exception: AccountException): ErrorForUnity {
            return ErrorForUnity(
                exception.code,
                exception.error ?: "",
                exception.message ?: ""
            )
        }

        fun fromAccountExceptionNullable(exception: AccountException?): ErrorForUnity? {
            return exception?.let { fromAccountException(it) }
        }
    }
}
