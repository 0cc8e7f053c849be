/*
 * Coarse authorization status, each constant carrying an integer code that fromInt maps back.
 */
package id.agate.account.sdk.model

import java.util.NoSuchElementException

enum class AuthStateEnum(
    val value: Int
) {
    Unauthorized(0),
    Authorized(1),
    AuthorizedNeedsRefresh(2),
    AuthorizedExpired(3);

    companion object {
        @JvmStatic
        @Throws(NoSuchElementException::class)
        fun fromInt(value: Int): AuthStateEnum {
            // An unknown code such as 4 makes first throw NoSuchElementException.
            return AuthStateEnum.values().first { it.value == value }
        }
    }
}
