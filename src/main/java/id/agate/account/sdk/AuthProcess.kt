/*
 * Prepares and launches a browser-based OAuth authorization-code request and handles its response.
 * Once the auth state manager reports that configuration is available, the request is built. A
 * tinted Custom Tabs intent is then prepared on a separate thread. Each of these two steps counts
 * down a shared latch, and every launch path waits on that latch first. Launches run on a
 * single-thread executor that shuts down after each launch and is recreated by checkExecutor on
 * the next call. processAuthResponseIntent records the returned outcome and then either exchanges
 * the code for tokens or reports to the callback.
 */
package id.agate.account.sdk

import android.app.Activity
import android.app.Fragment
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import id.agate.account.sdk.callback.AuthStateCallback

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

class AuthProcess(
    val context: Context,
    private val config: AuthConfig,
    private val authStateManager: AuthStateManager,
    private val tokenService: TokenService
) {
    private var authExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var browserWarmupExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val authRequest = AtomicReference<AuthorizationRequest>()
    private val authIntent = AtomicReference<CustomTabsIntent>()
    /**
     * Counted down once by createAuthRequest and once by the browser warm-up, so a count of zero
     * means both authRequest and authIntent have been set.
     */
    private val countDownLatch = CountDownLatch(2)

    val isReady: Boolean
        get() = countDownLatch.count <= 0

    // Blocks until both the auth request and the custom tabs intent are prepared.
    fun getAuthIntent(): Intent {
        try {
            // An interruption is only logged, and execution goes on to build the intent.
            countDownLatch.await()
        } catch (ex: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for auth intent")
        }

        return tokenService.authService
            .getAuthorizationRequestIntent(authRequest.get(), authIntent.get())
    }

    init {
        initializeAppAuth()
    }

    /**
     * The synchronized startAuth methods call this, and doAuth shuts the executor down under the
     * same lock. As a result, a shutdown cannot land between this check and the following submit.
     */
    fun checkExecutor() {
        if (authExecutor.isShutdown) {
            authExecutor = Executors.newSingleThreadExecutor()
        }
    }

    @Synchronized
    fun startAuth(fragment: Fragment) {
        Log.i(TAG, "startAuth on fragment")
        checkExecutor()
        // Submitted rather than run directly because getAuthIntent may block until preparation
        // finishes, which keeps the caller's thread free.
        authExecutor.submit { doAuth(fragment) }
    }

    private fun doAuth(fragment: Fragment) {
        Log.i(TAG, "doAuth on fragment")
        fragment.startActivityForResult(getAuthIntent(), RC_AUTH)
        // Shutdown still lets tasks already queued run, so a second startAuth made before this one
        // completes is still carried out.
        synchronized(this) { authExecutor.shutdown() }
    }

    @Synchronized
    fun startAuth(activity: Activity) {
        Log.i(TAG, "startAuth on Activity")
        checkExecutor()
        authExecutor.submit { doAuth(activity) }
    }

    private fun doAuth(activity: Activity) {
        Log.i(TAG, "doAuth on Activity")
        activity.startActivityForResult(getAuthIntent(), RC_AUTH)
        synchronized(this) { authExecutor.shutdown() }
    }

    @Synchronized
    fun startAuth(completionIntent: Intent, cancelIntent: Intent? = null) {
        Log.i(TAG, "startAuth using pending intent")
        checkExecutor()
        authExecutor.submit { doAuth(completionIntent, cancelIntent) }
    }

    private fun doAuth(completionIntent: Intent, cancelIntent: Intent? = null) {
        Log.i(TAG, "doAuth using pending intent")

        try {
            countDownLatch.await()
        } catch (ex: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for auth intent")
        }

        // The distinct request codes RC_AUTH and RC_AUTH_CANCEL keep the completion and cancel
        // PendingIntents apart. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent, and FLAG_MUTABLE allows extras to be filled in when it is sent.
        val completionPendingIntent = PendingIntent.getActivity(
            context,
            RC_AUTH,
            completionIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val cancelPendingIntent = cancelIntent?.let {
            PendingIntent.getActivity(
                context,
                RC_AUTH_CANCEL,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }

        tokenService.authService.performAuthorizationRequest(
            authRequest.get(),
            completionPendingIntent,
            cancelPendingIntent,
            authIntent.get()
        )
        synchronized(this) { authExecutor.shutdown() }
    }

    fun processAuthResponseIntent(intent: Intent, callback: AuthStateCallback) {
        Log.i(TAG, "processAuthResponseIntent - Start")

        // Either object may be null. When the intent carries neither a response nor an error, both
        // are null and the stored state is left untouched.
        val authorizationResponse = AuthorizationResponse.fromIntent(intent)
        val authorizationException = AuthorizationException.fromIntent(intent)

        if (authorizationResponse != null || authorizationException != null) {
            authStateManager.updateAfterAuthorization(
                authorizationResponse,
                authorizationException
            )
        }

        // There are three outcomes. A code is passed with the callback to the token exchange. An
        // error is reported to the callback with the current state. Otherwise, the callback gets
        // the current state and no error, so callers must inspect the state themselves.
        if (authorizationResponse?.authorizationCode != null) {
            // authorization code exchange is required
            tokenService.exchangeAuthorizationCode(authorizationResponse, callback)
        } else if (authorizationException != null) {
            Log.e(TAG, "Authorization flow failed: $authorizationException")
            callback.invoke(
                authStateManager.getCurrent(),
                AccountException.fromAuthorizationException(authorizationException)
            )
        } else {
            Log.e(
                TAG,
                "No authorization code received - reauthorization required"
            )
            callback.invoke(authStateManager.getCurrent(), null)
        }

        Log.i(TAG, "processAuthResponseIntent - End")
    }

    private fun initializeAppAuth() {
        Log.i(TAG, "initializing App Auth")
        // Request creation waits for configuration because createAuthRequest dereferences
        // authorizationServiceConfiguration with !!.
        authStateManager.callWhenAuthConfigured {
            Log.i(
                TAG,
                "continuing App Auth initialization after waiting for auth config"
            )

            initializeAuthRequest()
        }
    }

    private fun initializeAuthRequest() {
        Log.i(TAG, "initializeAuthRequest")
        // Order matters: the warm-up task reads authRequest, which createAuthRequest sets
        // synchronously before the task is queued.
        createAuthRequest()
        warmUpBrowser()
    }

    private fun warmUpBrowser() {
        browserWarmupExecutor.execute {
            Log.i(
                TAG,
                "Warming up browser instance for auth request"
            )

            val intentBuilder = tokenService.authService
                .createCustomTabsIntentBuilder(authRequest.get().toUri())
            // Toolbar and navigation bar colors come from the SDK's colorPrimary and
            // colorPrimaryDark resources.
            val colorParams = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
                .setSecondaryToolbarColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimaryDark
                    )
                )
                .setNavigationBarColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimaryDark
                    )
                )
                .setNavigationBarDividerColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
                .build()
            intentBuilder.setDefaultColorSchemeParams(colorParams)
            authIntent.set(intentBuilder.build())
            countDownLatch.countDown()

            // Shutting down from inside its own task lets this task finish and then releases the
            // thread.
            browserWarmupExecutor.shutdown()
        }
    }

    private fun createAuthRequest() {
        Log.i(TAG, "Creating auth request")
        val authConfiguration: AuthorizationServiceConfiguration =
            authStateManager.getCurrent().authorizationServiceConfiguration!!
        val clientId = config.clientId
        val redirectUri = config.redirectUri
        // Uses the authorization-code response type with the configured client, redirect URI and
        // scope. Both launch paths and the warm-up read the resulting request.
        val builder = AuthorizationRequest.Builder(
            authConfiguration,
            clientId,
            ResponseTypeValues.CODE,
            redirectUri
        ).setScope(config.scope)

        authRequest.set(builder.build())
        countDownLatch.countDown()
    }

    companion object {
        private const val TAG = "AAccount_AuthProcess"
        /**
         * Request code passed to startActivityForResult and to the completion PendingIntent;
         * callers match returned results against it.
         */
        const val RC_AUTH: Int = 100
        const val RC_AUTH_CANCEL: Int = 101
    }
}
