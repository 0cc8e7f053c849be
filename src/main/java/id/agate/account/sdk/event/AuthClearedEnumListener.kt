/*
 * Single-method callback contract that receives an AuthStateEnum value.
 */
package id.agate.account.sdk.event

import id.agate.account.sdk.model.AuthStateEnum

interface AuthClearedEnumListener {
    fun onAuthClearedEnum(state: AuthStateEnum)
}
