/*
 * Builds an AppAuth end-session (logout) request and a themed Custom Tabs intent in the
 * background. It then starts logout from a Fragment, from an Activity or through PendingIntents,
 * and turns the returned intent into either a cleared auth state or an error. Setup starts in the
 * constructor but waits for authStateManager's auth-configured callback. The request is built
 * first, then a single-use executor builds the Custom Tabs intent from the request URI. Each step
 * counts down a latch of two, and every launch path waits on that latch on a background executor,
 * which is shut down after each launch and recreated by the next endSession call.
 */
package id.agate.account.sdk

import android.app.Activity
import android.app.Fragment
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import net.openid.appauth.EndSessionRequest
import net.openid.appauth.EndSessionResponse

class EndSessionProcess(
    val context: Context,
    private val config: AuthConfig,
    private val authStateManager: AuthStateManager,
    private val tokenService: TokenService
) {
    // -------------------- Properties --------------------- //

    private var endSessionExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The warm-up task shuts this executor down from inside itself once the Custom Tabs intent is
     * stored.
     */
    private var browserWarmupExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set on the thread that runs the auth-config callback and read on executor threads; the
     * atomic reference makes the value visible across those threads.
     */
    private val endSessionRequest = AtomicReference<EndSessionRequest>()
    private val customTabsIntent = AtomicReference<CustomTabsIntent>()
    /**
     * One count comes from createEndSessionRequest and one from the warm-up task, so zero means
     * both references are set.
     */
    private val countDownLatch = CountDownLatch(2)

    // ----------------------------------------------------- //
    // -------------------- Constructor -------------------- //
    // ----------------------------------------------------- //

    init {
        Log.i(TAG, "init")
        // Only registers the deferred setup; the request and Custom Tabs intent do not exist until
        // the auth-config callback has run.
        initializeAppEndSession()
    }

    // ---------------------------------------------------------- //
    // -------------------- Intent Related Code ----------------- //
    // ---------------------------------------------------------- //

    val isReady: Boolean get() = countDownLatch.count <= 0L

    /**
    *  Get end session intent, before calling this make sure end session process is ready
    *  @return Intent object that will redirect user to end session page
    * */
    fun getEndSessionIntent(): Intent {
        // Blocks until both references are set; if interrupted, it logs a warning and still builds
        // the intent from what the references hold.
        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for end session intent")
        }

        return tokenService.authService.getEndSessionRequestIntent(
            endSessionRequest.get(),
            customTabsIntent.get()
        )
    }

    // -------------------------------------------------------- //
    // -------------------- End Session Code ------------------ //
    // -------------------------------------------------------- //

    fun checkExecutor() {
        // Each finished doEndSession task shuts the executor down, so a fresh single-thread
        // executor replaces it before the next submit.
        if (endSessionExecutor.isShutdown) {
            endSessionExecutor = Executors.newSingleThreadExecutor()
        }
    }

    /**
     * Holds the lock on this so check-and-submit cannot interleave with a task's synchronized
     * shutdown, which would make submit throw RejectedExecutionException.
     */
    @Synchronized
    fun endSession(fragment: Fragment) {
        Log.i(TAG, "endSession on fragment")

        checkExecutor()

        // Runs on the executor because getEndSessionIntent can block on the latch.
        endSessionExecutor.submit { doEndSession(fragment) }
    }

    private fun doEndSession(fragment: Fragment) {
        Log.i(TAG, "doEndSession on fragment")
        // The result returns to this fragment's onActivityResult with request code RC_END_SESSION.
        fragment.startActivityForResult(getEndSessionIntent(), RC_END_SESSION)
        // shutdown lets this running task finish; the lock pairs with the synchronized endSession
        // methods.
        synchronized(this) { endSessionExecutor.shutdown() }
    }

    @Synchronized
    fun endSession(activity: Activity) {
        Log.i(TAG, "endSession on Activity")

        checkExecutor()

        endSessionExecutor.submit { doEndSession(activity) }
    }

    private fun doEndSession(activity: Activity) {
        Log.i(TAG, "doEndSession on Activity")
        activity.startActivityForResult(getEndSessionIntent(), RC_END_SESSION)
        synchronized(this) { endSessionExecutor.shutdown() }
    }

    /**
     * AppAuth reports the outcome by starting completionIntent, or cancelIntent when one is given
     * and the user cancels, instead of through an activity result.
     */
    @Synchronized
    fun endSession(completionIntent: Intent, cancelIntent: Intent? = null) {
        Log.i(TAG, "endSession using pending intent")

        checkExecutor()

        endSessionExecutor.submit { doEndSession(completionIntent, cancelIntent) }
    }

    private fun doEndSession(completionIntent: Intent, cancelIntent: Intent? = null) {
        Log.i(TAG, "doEndSession using pending intent")

        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for end session intent")
        }

        // Separate request codes keep the two PendingIntents from matching each other;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one, and FLAG_MUTABLE lets the
        // response be filled in when it is sent.
        tokenService.authService.performEndSessionRequest(
            endSessionRequest.get(),
            PendingIntent.getActivity(
                context,
                RC_END_SESSION,
                completionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            ),
            cancelIntent?.let {
                PendingIntent.getActivity(
                    context,
                    RC_END_SESSION_CANCEL,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            },
            customTabsIntent.get()
        )

        synchronized(this) { endSessionExecutor.shutdown() }
    }

    fun processEndSessionResponseIntent(intent: Intent, callback: AuthStateCallback) {
        Log.i(TAG, "processEndSessionResponseIntent")
        val response: EndSessionResponse? = EndSessionResponse.fromIntent(intent)
        val error: AuthorizationException? = AuthorizationException.fromIntent(intent)
        Log.d(TAG, "response: ${response?.jsonSerializeString()}")
        Log.d(TAG, "exception: $error")

        // Success depends only on there being no AuthorizationException; the parsed response is
        // only logged, so an intent carrying neither still clears the state.
        if (error == null) {
            // The value returned by clearState is passed to the callback as the new state.
            callback.invoke(authStateManager.clearState(), null)
        } else {
            callback.invoke(null, AccountException.fromAuthorizationException(error))
        }
    }

    // ---------------------------------------------------------- //
    // -------------------- Request Configuration --------------- //
    // ---------------------------------------------------------- //

    /**
    *  This Function will initialize all variable needed for generating end session request
    *  Requirement for doing logout:
    *  0. Authorization config has been fully initialized
    *       Depends on authStateManager
    *  1. URI for page you want to redirect user after logout
    *       Depends on config.endSessionRedirectUri
    *  2. The browser will need to warmed up
    *       Changes on browserWarmupExecutor, customTabsIntent, (make sure executor runs)
    * */

    private fun initializeAppEndSession() {
        Log.i(TAG, "initializing End Session Process")

        // Building the request needs the auth configuration, so it waits until authStateManager
        // reports that it is configured.
        authStateManager.callWhenAuthConfigured {
            Log.i(TAG, "continuing End Session initialization after waiting for auth config")
            initializeEndSessionRequest()
        }
    }


    private fun initializeEndSessionRequest() {
        Log.i(TAG, "Initializing End Session request")
        // The order matters: warmUpBrowser reads endSessionRequest to get its URI, so the request
        // must be stored first.
        createEndSessionRequest()
        warmUpBrowser()
    }

    private fun warmUpBrowser() {
        Log.i(TAG, "warmUpBrowser, executor: ${browserWarmupExecutor}")
        browserWarmupExecutor.execute {
            Log.i(TAG, "Warming up browser instance for end session request")
            val intentBuilder: CustomTabsIntent.Builder =
                tokenService.authService.createCustomTabsIntentBuilder(endSessionRequest.get().toUri())
            // The toolbar and divider use colorPrimary; the secondary toolbar and navigation bar
            // use colorPrimaryDark.
            intentBuilder.setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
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
            )
            customTabsIntent.set(intentBuilder.build())
            // This is the latch's second countdown; shutting down from inside its own task still
            // lets the task complete.
            countDownLatch.countDown()
            browserWarmupExecutor.shutdown()
        }
    }

    private fun createEndSessionRequest() {
        Log.i(TAG, "Creating end session request")
        val authState = authStateManager.getCurrent()
        val endSessionRedirectUri = config.endSessionRedirectUri
        // If endSessionRedirectUri is null or Uri.EMPTY, config.redirectUri is used; any other
        // value is used as given.
        val postLogoutRedirectUri =
            if (endSessionRedirectUri == null || endSessionRedirectUri == Uri.EMPTY) {
                config.redirectUri
            } else {
                endSessionRedirectUri
            }
        // This runs from the auth-config callback; the !! throws NullPointerException if the state
        // still has no service configuration.
        val request = EndSessionRequest.Builder(authState.authorizationServiceConfiguration!!)
            .setIdTokenHint(authState.idToken)
            .setPostLogoutRedirectUri(postLogoutRedirectUri)
        endSessionRequest.set(request.build())
        countDownLatch.countDown()
    }

    companion object {
        /**
         * Request code for startActivityForResult and the completion PendingIntent; the cancel
         * PendingIntent uses 103 so the two stay distinct.
         */
        const val RC_END_SESSION = 102
        const val RC_END_SESSION_CANCEL = 103
        private const val TAG = "AAccount_EndSession"
    }
}
