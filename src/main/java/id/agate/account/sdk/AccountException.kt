/*
 * Defines the SDK's single exception type, which carries a numeric code, an optional error string,
 * a message and an optional cause, and can render itself as JSON. Shared prebuilt instances in the
 * nested objects act as templates. The fromTemplate functions copy a template's code and text onto
 * a new instance with a fresh cause. fromAuthorizationException maps AppAuth failures onto these
 * codes and falls back to internal error code 0. Codes are grouped by range: 0 to 10 general,
 * 1000s authorization, 2000s token, 3000s end session.
 */
package id.agate.account.sdk

import net.openid.appauth.AuthorizationException
import org.json.JSONObject

/**
 * code and error are public properties; message and rootCause are passed to Exception, so message
 * is read back through Throwable.message.
 */
class AccountException(val code: Int, val error: String?, message: String?, rootCause: Throwable?) :
    Exception(message, rootCause) {

    /**
     * code is always written, while message and error are added only when non-null, so a missing
     * key means null; for example, NETWORK_ERROR gives {"code":1,"message":"Network error"}.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("code", code)
        if (message != null) {
            json.put("message", message)
        }
        if (error != null) {
            json.put("error", error)
        }
        return json
    }

    fun toJsonString(): String {
        return toJson().toString()
    }

    /**
     * Replaces the default Throwable text with the JSON form, so logs show the code and error too.
     */
    override fun toString(): String {
        return "AccountException: ${toJsonString()}"
    }

    companion object {
        /**
         * Keeps the template's code, error and message but attaches a new cause, leaving the
         * shared template instance untouched.
         */
        fun fromTemplate(ex: AccountException, rootCause: Throwable?): AccountException {
            return AccountException(ex.code, ex.error, ex.message, rootCause)
        }

        /**
         * A null error or message falls back to the template's value, so callers can override just
         * one of them.
         */
        fun fromTemplate(
            ex: AccountException,
            error: String?,
            message: String?,
            rootCause: Throwable?
        ): AccountException {
            return AccountException(
                ex.code,
                error ?: ex.error,
                message ?: ex.message,
                rootCause
            )
        }

        /**
         * Uses code 0 and prefixes any detail; internalError("x") gives the message "Internal
         * error: x", and a null message gives plain "Internal error".
         */
        fun internalError(message: String?, rootCause: Throwable? = null): AccountException {
            return AccountException(
                0,
                null,
                if (message == null) {
                    "Internal error"
                } else {
                    "Internal error: $message"
                },
                rootCause
            )
        }

        /**
         * Same scheme as internalError with code 1 and the "Network error" prefix.
         */
        fun networkError(message: String?, rootCause: Throwable? = null): AccountException {
            return AccountException(
                1,
                null,
                if (message == null) {
                    "Network error"
                } else {
                    "Network error: $message"
                },
                rootCause
            )
        }

        /**
         * Same scheme with code 8; SERVER_ERROR and SERVER_NOT_HEALTHY both come from here.
         */
        fun serverError(message: String?, rootCause: Throwable? = null): AccountException {
            return AccountException(
                8,
                null,
                if (message == null) {
                    "Server error"
                } else {
                    "Server error: $message"
                },
                rootCause
            )
        }

        /**
         * A cause with a null message becomes an empty string, so the result still uses the
         * prefixed form.
         */
        fun fromInternalException(rootCause: Throwable): AccountException {
            return internalError(rootCause.message ?: "", rootCause)
        }

        fun fromNetworkException(rootCause: Throwable): AccountException {
            return networkError(rootCause.message ?: "", rootCause)
        }

        /**
         * Matches on AppAuth's numeric code alone. ACCESS_DENIED maps to 1002 and INVALID_GRANT to
         * 2002, keeping the AppAuth exception as cause; any other code becomes internal error 0.
         */
        fun fromAuthorizationException(authException: AuthorizationException): AccountException {
            return when (authException.code) {
                AuthorizationException.GeneralErrors.NETWORK_ERROR.code -> fromNetworkException(
                    authException
                )
                AuthorizationException.GeneralErrors.SERVER_ERROR.code -> serverError(
                    authException.message ?: "",
                    authException
                )
                AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code -> fromTemplate(
                    AuthorizationErrors.USER_DENIED_AUTH,
                    authException
                )
                AuthorizationException.TokenRequestErrors.INVALID_GRANT.code -> fromTemplate(
                    TokenErrors.OAUTH_INVALID_GRANT,
                    authException
                )
                else -> fromInternalException(authException)
            }
        }
    }

    /**
     * Errors not tied to one flow. SERVER_NOT_HEALTHY shares code 8 with SERVER_ERROR, and the
     * last three share code 10, so only their messages tell them apart.
     */
    object GeneralErrors {
        val INTERNAL_ERROR = internalError(null)
        val NETWORK_ERROR = networkError(null)
        val CONFIG_NOT_VALID =
            AccountException(3, null, "Configuration not valid", null)
        val ALREADY_AUTHORIZED =
            AccountException(4, null, "Is already authorized", null)
        val ALREADY_UNAUTHORIZED =
            AccountException(5, null, "Is already unauthorized", null)
        val NEEDS_AUTHORIZED =
            AccountException(6, null, "Needs to be authorized first", null)
        val NEEDS_UNAUTHORIZED =
            AccountException(7, null, "Needs to be unauthorized first", null)
        val SERVER_ERROR = serverError(null)
        val SERVER_NOT_HEALTHY =
            serverError("Server status is not healthy")
        val FAILED_TO_SAVE =
            AccountException(9, null, "Failed to save auth result on device", null)
        val NOT_INITIALIZED =
            AccountException(10, null, "Current SDK is not initialized", null)
        val ALREADY_INITIALIZED =
            AccountException(10, null, "Current SDK is already initialized", null)
        val IS_DISPOSED =
            AccountException(10, null, "Current SDK has been disposed", null)
    }

    /**
     * Codes from 1000 for the interactive authorization flow.
     */
    object AuthorizationErrors {
        val IS_IN_AUTH_PROCESS =
            AccountException(1000, null, "Is currently in auth process", null)
        val USER_CANCELED_AUTH =
            AccountException(1001, null, "User canceled auth", null)
        val USER_DENIED_AUTH =
            AccountException(1002, null, "User denied auth", null)
    }

    /**
     * Codes from 2000 for token state and token refresh.
     */
    object TokenErrors {
        val TOKEN_EXPIRED =
            AccountException(
                2000,
                null,
                "Token has expired and no refresh tokens are available",
                null
            )
        val NO_REFRESH_TOKEN =
            AccountException(2001, null, "No refresh token available", null)
        val OAUTH_INVALID_GRANT =
            AccountException(2002, null, "Invalid_grant from auth server", null)
    }

    /**
     * Codes from 3000 for the end-session flow.
     */
    object EndSessionErrors {
        val IS_IN_END_SESSION_PROCESS =
            AccountException(3000, null, "Is currently in auth process", null)
        val APP_NOT_SUPPORT_END_SESSION =
            AccountException(3001, null, "App does not support end session", null)
        val SERVER_NOT_SUPPORT_END_SESSION =
            AccountException(3002, null, "Auth server does not support end session", null)
        val USER_CANCELED_END_SESSION =
            AccountException(3003, null, "User canceled end session", null)
    }
}
