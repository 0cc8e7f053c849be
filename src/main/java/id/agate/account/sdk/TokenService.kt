/*
 * Runs OAuth token work through one AppAuth AuthorizationService built from AuthConfig. It
 * exchanges an authorization code, refreshes tokens, and runs an action with tokens that AppAuth
 * refreshes when needed. Each result is written back to the AuthStateManager. It is then passed to
 * the caller, with any AuthorizationException turned into an AccountException. Listeners on
 * tokenRefreshedEvent are told after a successful refresh in both refreshTokens and
 * performActionWithFreshTokens, and dispose releases the AuthorizationService.
 */
package id.agate.account.sdk

import android.content.Context
import android.util.Log

import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.event.AuthRefreshedListener
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

class TokenService
internal constructor(
    context: Context,
    authConfig: AuthConfig,
    private val authStateManager: AuthStateManager
) {
  // Every request in this class goes through this one service, which uses the connection builder
  // and browser matcher from AuthConfig.
  val authService =
      AuthorizationService(
          context,
          AppAuthConfiguration.Builder()
              .setConnectionBuilder(authConfig.connectionBuilder)
              .setBrowserMatcher(authConfig.browserMatcher)
              .build()
      )

  val errorEvent = BaseEvent<ErrorListener>()
  // Receives the updated AuthState after a refresh succeeds, whether from refreshTokens or from a
  // refresh detected inside performActionWithFreshTokens.
  val tokenRefreshedEvent = BaseEvent<AuthRefreshedListener>()

  fun interface AuthStateAction {
    fun execute(accessToken: String?, idToken: String?, ex: AccountException?)
  }

  fun dispose() {
    authService.dispose()
  }

  private fun onError(exception: AccountException) {
    errorEvent.forEach { it.onError(exception) }
  }

  // Returns the same state it was given; neither caller uses the return value.
  private fun onTokenRefreshed(authState: AuthState): AuthState {
    tokenRefreshedEvent.forEach { it.onAuthRefreshed(authState) }
    return authState
  }

  fun performActionWithFreshTokens(authState: AuthState, action: AuthStateAction) {
    Log.i(TAG, "Performing action with fresh tokens")
    // The expiry is read before AppAuth may refresh, so a change afterwards (for example 1000
    // before, 4600 after) shows that new tokens were obtained.
    val oldExpirationTime = authState.accessTokenExpirationTime
    val needTokenRefresh = authState.needsTokenRefresh
    // When a refresh is due but impossible, the action gets null tokens and NO_REFRESH_TOKEN
    // without AppAuth being called.
    if (needTokenRefresh && authState.refreshToken == null) {
      action.execute(null, null, AccountException.TokenErrors.NO_REFRESH_TOKEN)
      return
    }
    authState.performActionWithFreshTokens(authService) {
        accessToken,
        idToken,
        exception ->
      if (exception == null) {
        if (oldExpirationTime != authState.accessTokenExpirationTime) {
          // Token is being refreshed
          Log.d(TAG, "Expiration Time changed")
          val latestGrantType = authState.lastTokenResponse?.request?.grantType
          // A null grant type compares unequal, so only a refresh grant causes the state to be
          // stored and listeners to be notified.
          if (latestGrantType.equals(GrantTypeValues.REFRESH_TOKEN)) {
            Log.d(TAG, "Latest token response is from refresh request")
            // The new state is stored before listeners run, so they see it through the manager as
            // well.
            authStateManager.replace(authState)
            onTokenRefreshed(authState)
          }
        }
        action.execute(accessToken, idToken, null)
      } else {
        // The tokens are passed on as AppAuth gave them, alongside the converted exception.
        action.execute(accessToken, idToken, AccountException.fromAuthorizationException(exception))
      }
    }
  }

  // Client authentication comes from the manager's current state, not from the request. If that
  // state's method is unsupported, nothing is sent and the callback gets a null response with
  // CLIENT_ERROR.
  fun performTokenRequest(
      request: TokenRequest,
      callback: AuthorizationService.TokenResponseCallback
  ) {
    Log.d(TAG, "performTokenRequest, request: " + request)
    val clientAuthentication: ClientAuthentication
    try {
      clientAuthentication = authStateManager.getCurrent().getClientAuthentication()
    } catch (ex: ClientAuthentication.UnsupportedAuthenticationMethod) {
      Log.d(
          TAG, "performTokenRequest - Token request cannot be made, client authentication for the token endpoint could not be constructed (%s)", ex)
      callback.onTokenRequestCompleted(
          null, AuthorizationException.fromTemplate(AuthorizationException.TokenRequestErrors.CLIENT_ERROR, ex))
      return
    }

    authService.performTokenRequest(request, clientAuthentication, callback)
  }

  fun exchangeAuthorizationCode(
      authorizationResponse: AuthorizationResponse,
      callback: AuthStateCallback? = null
  ) {
    Log.i(TAG, "Exchanging authorization code")
    // Uses AppAuth's two-argument overload, which sends no client authentication, unlike
    // performTokenRequest above.
    authService.performTokenRequest(
        authorizationResponse.createTokenExchangeRequest()
    ) { tokenResponse: TokenResponse?, authException: AuthorizationException? ->
      handleCodeExchangeResponse(tokenResponse, authException, callback)
    }
  }

  private fun handleCodeExchangeResponse(
      tokenResponse: TokenResponse?,
      authException: AuthorizationException?,
      callback: AuthStateCallback? = null
  ) {
    Log.i(TAG, "Handling code exchange response")
    // On failure the manager is not updated, and the callback gets the state as it stood with the
    // error.
    if (authException != null) {
      Log.e(TAG, "code exchange error: $authException")
      callback?.invoke(
          authStateManager.getCurrent(),
          AccountException.fromAuthorizationException(authException)
      )
    } else {
      // Only reached when authException is null, so the manager records a successful response.
      val latestAuthState =
          authStateManager.updateAfterTokenResponse(tokenResponse, authException)
      Log.i(TAG, "Code exchange success")
      callback?.invoke(latestAuthState, null)
    }
  }

  fun refreshTokens(callback: AuthStateCallback? = null) {
    Log.i(TAG, "Refreshing tokens")
    val authState = authStateManager.getCurrent()
    // Both checks fail fast with a null state, and no request is sent.
    if (!authState.isAuthorized) {
      Log.w(TAG, "Currently unauthorized, needs to be authorized to refresh tokens")
      callback?.invoke(
          null,
          AccountException.GeneralErrors.NEEDS_AUTHORIZED
      )
      return
    }

    if (authState.refreshToken == null) {
      Log.w(TAG, "No refresh token available")
      callback?.invoke(
          null,
          AccountException.TokenErrors.NO_REFRESH_TOKEN
      )
      return
    }

    val tokenRefreshRequest: TokenRequest =
        authStateManager.getCurrent().createTokenRefreshRequest()

    performTokenRequest(tokenRefreshRequest) { response: TokenResponse?,
        ex: AuthorizationException? ->
      Log.d(TAG, "Refresh token callback")
      // The manager is updated on success and on failure alike, so the state in the error branch
      // already includes this response.
      val latestAuthState = authStateManager.updateAfterTokenResponse(response, ex)
      if (ex == null) {
        // Refresh success, call action with new valid token
        onTokenRefreshed(latestAuthState)
        callback?.invoke(latestAuthState, null)
      } else {
        Log.e(TAG, "Refreshing auth failed, nullifying refresh token, exception: " + ex)
        // Refresh failed, report the current auth state with the error
        callback?.invoke(
            authStateManager.getCurrent(),
            AccountException.fromAuthorizationException(ex)
        )
      }
    }
  }

  companion object {
    private const val TAG = "AAccount_TokenService"
  }
}
