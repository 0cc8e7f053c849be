/*
 * Functional interface receiving an AppAuth AuthState, so callers may pass a lambda.
 */
package id.agate.account.sdk.event

import net.openid.appauth.AuthState

fun interface AuthClearedListener {
    fun onAuthCleared(state: AuthState)
}
