/*
 * Callback contract handing implementers an AuthStateEnum for refresh notifications.
 */
package id.agate.account.sdk.event

import id.agate.account.sdk.model.AuthStateEnum

interface AuthRefreshedEnumListener {
    fun onAuthRefreshedEnum(state: AuthStateEnum)
}
