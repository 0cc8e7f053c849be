/*
 * Server health level with integer codes 0 to 2; fromInt throws NoSuchElementException for any
 * other code, since first finds no match.
 */
package id.agate.account.sdk.model

import java.util.NoSuchElementException

enum class ServerStatus(
    val value: Int,
) {
    Unhealthy(0),
    Degraded(1),
    Healthy(2);

    companion object {
        @JvmStatic
        @Throws(NoSuchElementException::class)
        fun fromInt(value: Int): ServerStatus {
            return values().first { it.value == value }
        }
    }
}
