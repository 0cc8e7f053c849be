/*
 * Callback contract delivering a parsed UserInfo to implementers.
 */
package id.agate.account.sdk.event

import id.agate.account.sdk.model.UserInfo

interface UserInfoFetchedListener {
    fun onUserInfoFetched(userInfo: UserInfo)
}
