/*
 * Callback contract handing implementers the full AppAuth AuthState on state changes.
 */
package id.agate.account.sdk.event

import net.openid.appauth.AuthState

interface AuthStateChangedListener {
    fun onAuthStateChanged(state: AuthState)
}
