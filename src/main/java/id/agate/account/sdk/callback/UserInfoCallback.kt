/*
 * Callback that delivers a UserInfo together with an AccountException.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.model.UserInfo

fun interface UserInfoCallback : BaseCallback<UserInfo> {}
