/*
 * Callback that delivers an AuthStateEnum value together with an AccountException.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.model.AuthStateEnum

fun interface AuthStateEnumCallback : BaseCallback<AuthStateEnum> {}
