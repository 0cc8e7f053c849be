/*
 * Callback for an AppAuth AuthState, used by TokenService with an exception.
 */
package id.agate.account.sdk.callback

import net.openid.appauth.AuthState

fun interface AuthStateCallback : BaseCallback<AuthState> {}
