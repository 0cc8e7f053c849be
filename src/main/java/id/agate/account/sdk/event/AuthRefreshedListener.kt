/*
 * Callback contract handing implementers the AppAuth AuthState for refresh notifications.
 */
package id.agate.account.sdk.event

import net.openid.appauth.AuthState

interface AuthRefreshedListener {
    fun onAuthRefreshed(state: AuthState)
}
