/*
 * Callback that delivers an IdToken together with an AccountException.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.model.IdToken

fun interface IdTokenCallback : BaseCallback<IdToken> {}
