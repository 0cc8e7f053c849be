/*
 * Callback contract handing implementers the coarse AuthStateEnum on state changes.
 */
package id.agate.account.sdk.event

import id.agate.account.sdk.model.AuthStateEnum

interface AuthStateEnumChangedListener {
    fun onAuthStateEnumChanged(state: AuthStateEnum)
}
