package id.agate.account.sdk

import id.agate.account.sdk.model.AuthStateEnum

import net.openid.appauth.AuthState

/**
 * Returns AuthState enum based on AuthState attribute
 *
 * Does not check whether access token is still valid
 *
 * @return AuthState enum, further required check (validity checking or refresh) may be needed based on the result
 */
fun AuthState.getAuthStateEnum(): AuthStateEnum {
    return when {
        // The presence of a refresh token decides between refreshable and expired. Any state that
        // is not isAuthorized is Unauthorized, whatever tokens it holds.
        isAuthorized && !needsTokenRefresh -> { AuthStateEnum.Authorized }
        isAuthorized && needsTokenRefresh && refreshToken != null -> { AuthStateEnum.AuthorizedNeedsRefresh }
        isAuthorized && needsTokenRefresh && refreshToken == null -> { AuthStateEnum.AuthorizedExpired }
        else -> { AuthStateEnum.Unauthorized }
    }
}
