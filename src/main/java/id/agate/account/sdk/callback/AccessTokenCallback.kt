/*
 * Callback that delivers an AccessToken and an AccountException together.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.model.AccessToken

fun interface AccessTokenCallback : BaseCallback<AccessToken> {}
