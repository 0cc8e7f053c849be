package agate.topaz.account.topazaccountsdk.agatelogin

/** The user info JSON of the sign-in server, read by Gson; the callers read the subject id. */
class UserInfoModel {
    var sub: String? = null
}
