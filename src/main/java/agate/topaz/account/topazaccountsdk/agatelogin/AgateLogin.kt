/*
 * Runs an AppAuth OpenID authorization-code login from an Activity. PrepareLogin loads the stored
 * state and configuration. It then queues a chain on a single-thread executor: recreate the
 * AuthorizationService, fetch the discovery document if no service configuration is stored,
 * resolve a client ID, build the AuthorizationRequest and a Custom Tabs intent, and release a
 * latch. startAuth runs doAuth on a separate thread, which waits for that latch and then launches
 * the authorization intent from the given Fragment. Values cross threads through AtomicReferences,
 * and errors go to Unity through UnitySendMessageListener and to the log. PrepareLogin should come
 * before startAuth, because it replaces the latch that doAuth reads.
 */
package agate.topaz.account.topazaccountsdk.agatelogin

import agate.topaz.account.topazaccountsdk.UnitySendMessageListener

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.RegistrationRequest
import net.openid.appauth.RegistrationResponse
import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserMatcher

class AgateLogin : Activity() {
    //region Fields

    private val TAG : String = "AgateLoginLogs"
    /**
     * Request code passed with the authorization intent in doAuth.
     */
    private val RC_AUTH : Int = 100
    private var mExecutor : ExecutorService? = null
    private var mAuthService: AuthorizationService? = null
    /**
     * Both of these are replaced through getInstance in PrepareLogin before the chain uses them.
     */
    private var mAuthStateManager : AuthStateManager? = AuthStateManager()
    private var mConfiguration : Configuration? = Configuration()
    private val unitySendMessageListener = UnitySendMessageListener()

    /**
     * These are written on the executor, UI or callback threads and read on doAuth's thread;
     * AtomicReference makes each write visible there.
     */
    private val mClientId = AtomicReference<String>()
    private val mAuthRequest = AtomicReference<AuthorizationRequest>()
    private val mAuthIntent = AtomicReference<CustomTabsIntent>()
    /**
     * PrepareLogin replaces this latch each time, and warmUpBrowser counts it down once mAuthIntent
     * is set; doAuth waits for it.
     */
    private var mAuthIntentLatch = CountDownLatch(1)
    /**
     * Lets AppAuth open the request in any installed browser.
     */
    private var mBrowserMatcher: BrowserMatcher = AnyBrowserMatcher.INSTANCE

    //endregion


    fun PrepareLogin(context : Context?)
    {
        // The old executor stops accepting tasks but still finishes its queued ones. Later submits
        // read mExecutor again and so land on the new executor.
        mExecutor?.shutdown()
        mExecutor = Executors.newSingleThreadExecutor()
        mAuthStateManager = AuthStateManager().getInstance(context)
        // Throws if context is null; the call above passes it through without a check.
        mConfiguration = Configuration().getInstance(context!!)

        if (mAuthStateManager!!.getCurrent(context).isAuthorized && mConfiguration!!.hasConfigurationChanged(context)) {
            Log.i(TAG, "User is already authenticated, proceeding to token Context")
            finish()
            return
        }
        if (!mConfiguration!!.isValid) {
            displayError(mConfiguration!!.configurationError, false)
            return
        }
        if (mConfiguration!!.hasConfigurationChanged(context)) {
            // discard any existing authorization state due to the change of configuration
            Log.i(TAG, "Configuration change detected, discarding old state")
            mAuthStateManager!!.replace(AuthState())
            mConfiguration!!.acceptConfiguration()
        }

        Log.d(TAG, "PrepareLogin - PREPARING")

        // A fresh latch is needed because the previous one may already be at zero. It must be in
        // place before startAuth, since doAuth reads the field when it starts waiting.
        mAuthIntentLatch = CountDownLatch(1)
        mExecutor!!.submit { initializeAppAuth(context) }
    }

    override fun onStart() {
        super.onStart()
        // onStop shuts the executor down, so a new one is created here. mExecutor!! throws if
        // PrepareLogin has not created an executor yet.
        if(mExecutor!!.isShutdown) mExecutor = Executors.newSingleThreadExecutor()
    }

    override fun onStop() {
        super.onStop()
        // shutdownNow interrupts the running task and drops queued ones, such as a pending
        // initializeClient.
        mExecutor!!.shutdownNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mAuthService != null) {
            // Releases the AppAuth service's browser resources.
            mAuthService!!.dispose()
        }
    }

    fun startAuth(fragment: Fragment, context: Context)
    {
        // doAuth needs mAuthRequest and mAuthIntent, which are filled only after the PrepareLogin
        // chain reaches warmUpBrowser, so it waits on a thread of its own: the chain still needs
        // mExecutor. The thread ends once doAuth has run.
        val authExecutor = Executors.newSingleThreadExecutor()
        authExecutor.submit { doAuth(fragment, context) }
        authExecutor.shutdown()
        Log.d(TAG, "startAuth - START AUTH")
    }


    //region Initialize

    private fun initializeAppAuth(context: Context?) {
        Log.d(TAG, "initializeAppAuth - INITIALIZING APP AUTH")
        // Runs first so that any request and intent from an earlier run are cleared before new
        // ones are built.
        recreateAuthorizationService(context)

        Log.d(TAG, "initializeAppAuth - RECREATE AUTHORIZATION SERVICE SUCCESS")

        // A service configuration stored from an earlier run lets the chain skip the network fetch
        // of the discovery document.
        if (mAuthStateManager!!.getCurrent(context).authorizationServiceConfiguration != null) {
            // configuration is already created, skip to client initialization
            Log.i(TAG, "auth config already established")
            initializeClient(context!!)
            return
        }

        Log.i(TAG, "Retrieving OpenID discovery doc")

        val retrieveConfig = AuthorizationServiceConfiguration.RetrieveConfigurationCallback { serviceConfig, ex ->
            handleConfigurationRetrievalResult(serviceConfig, ex, context)
        }

        // Returns at once; the discovery result arrives later through retrieveConfig.
        AuthorizationServiceConfiguration.fetchFromUrl(mConfiguration!!.discoveryUri, retrieveConfig, mConfiguration!!.connectionBuilder)
    }

    private fun handleConfigurationRetrievalResult(config: AuthorizationServiceConfiguration?,
                                                   ex: AuthorizationException?, context: Context?) {
        if (config == null) {
            Log.i(TAG, "Failed to retrieve discovery document", ex)
            // ex!! relies on an exception always accompanying a null config.
            unitySendMessageListener.OnError(ex!!.message, context!!)
            displayError("Failed to retrieve discovery document: " + ex.message, true)
            return
        }
        Log.i(TAG, "HANDLE CONFIGURATION : Discovery document retrieved")
        // The new state holds only the configuration, dropping earlier tokens and registration.
        // initializeClient will therefore use the static client ID or register again.
        mAuthStateManager!!.replace(AuthState(config))

        // The chain continues on the executor rather than in the discovery callback.
        mExecutor!!.submit { initializeClient(context!!) }
    }

    private fun initializeClient(context: Context) {
        // Client ID precedence is: static configuration first, then the stored registration
        // response, then dynamic registration.
        if (mConfiguration!!.clientId != null) {
            // use a statically configured client ID
            mClientId.set(mConfiguration!!.clientId)
            // Here the request is built on the UI thread; after dynamic registration it is built
            // directly in the registration callback.
            runOnUiThread { initializeAuthRequest(context) }
            return
        }
        val lastResponse: RegistrationResponse? = mAuthStateManager!!.getCurrent(context).lastRegistrationResponse
        if (lastResponse != null) {
            // use the client ID we received in the last registration response
            mClientId.set(lastResponse.clientId)
            runOnUiThread { initializeAuthRequest(context) }
            return
        }

        Log.i(TAG, "INITIALIZE CLIENT : Dynamically registering client")
        // !! relies on a service configuration set by the discovery step or found in stored state.
        val authorizationServiceConfiguration: AuthorizationServiceConfiguration = mAuthStateManager!!.getCurrent(context).authorizationServiceConfiguration!!

        val redirectUris = listOf(mConfiguration!!.redirectUri)
        // Registers the redirect URI, asking that the client authenticate at the token endpoint
        // with HTTP Basic credentials.
        val registrationRequest : RegistrationRequest = RegistrationRequest.Builder(
            authorizationServiceConfiguration,
            redirectUris
        ).setTokenEndpointAuthenticationMethod(ClientSecretBasic.NAME).build()

        val registrationResponseCallback = AuthorizationService.RegistrationResponseCallback {
                registrationResponse, ex ->
            handleRegistrationResponse(registrationResponse, ex, context)
        }

        // Asynchronous; the outcome reaches handleRegistrationResponse.
        mAuthService!!.performRegistrationRequest(registrationRequest, registrationResponseCallback)
    }

    private fun handleRegistrationResponse(response: RegistrationResponse?, ex: AuthorizationException?, context: Context) {
        mAuthStateManager!!.updateAfterRegistration(response, ex, context)
        // A failed registration returns no response: it is reported, and no client ID is set.
        if (response == null) {
            Log.i(TAG, "Failed to dynamically register client", ex)
            unitySendMessageListener.OnError("Failed to register client: " + ex?.message, context)
            return
        }
        mClientId.set(response.clientId)
        initializeAuthRequest(context)
    }

    //endregion

    private fun doAuth(fragment: Fragment?, context: Context) {
        // Unity is told the login started before the wait, so the message goes out even while the
        // intent is still being prepared.
        unitySendMessageListener.OnStartLogin(context)
        try {
            // Blocks this thread until warmUpBrowser counts down. If interrupted, it only logs and
            // carries on, so the references read next may still be null.
            mAuthIntentLatch.await()
        } catch (ex: InterruptedException) {
            Log.w(TAG, "Interrupted while waiting for auth intent")
        }
        // AppAuth combines the request and the Custom Tabs intent into one intent that opens the
        // browser.
        val intent: Intent = mAuthService!!.getAuthorizationRequestIntent(mAuthRequest.get(), mAuthIntent.get())
        // fragment!! throws for a null fragment. The result is delivered to that fragment together
        // with RC_AUTH.
        fragment!!.startActivityForResult(intent, RC_AUTH)
        Log.d(TAG, "doAuth")
    }

    //region Authorization

    private fun recreateAuthorizationService(context: Context?) {
        if (mAuthService != null) {
            Log.i(TAG, "Discarding existing AuthService instance")
            mAuthService!!.dispose()
        }
        mAuthService = createAuthorizationService(context)
        // Cleared so that nothing built with the disposed service is reused.
        mAuthRequest.set(null)
        mAuthIntent.set(null)
        Log.d(TAG, "recreateAuthorizationService - RECREATE AUTH SERVICE")
    }

    private fun createAuthorizationService(context: Context?): AuthorizationService {
        val builder : AppAuthConfiguration.Builder = AppAuthConfiguration.Builder()

        builder.setConnectionBuilder(mConfiguration!!.connectionBuilder)
        builder.setBrowserMatcher(mBrowserMatcher)

        Log.i(TAG, "createAuthorizationService - Creating authorization service")
        // context!! throws on a null context.
        return AuthorizationService(context!!, builder.build())
    }

    //endregion

    //region UI helper & Error Handling

    // errors are only logged
    private fun displayError(error: String?, recoverable: Boolean) {
        Log.d(TAG, "displayError - $error")
    }

    private fun displayErrorLater(error: String?, recoverable: Boolean) {
        runOnUiThread { displayError(error, recoverable) }
    }

    //endregion

    private fun initializeAuthRequest(context: Context) {
        createAuthRequest(context)

        // Must follow createAuthRequest, because warmUpBrowser reads mAuthRequest.
        warmUpBrowser()
        Log.d(TAG, "initializeAuthRequest - INITIALIZE AUTH REQUEST")
    }

    private fun warmUpBrowser() {
        // The request URI is passed as a likely launch target, so the browser can prepare that
        // page in advance.
        val intentBuilder = mAuthService!!.createCustomTabsIntentBuilder(mAuthRequest.get().toUri())
        mAuthIntent.set(intentBuilder.build())

        Log.i(TAG, "WARM UP BROWSER : Warming up browser instance for auth request")
        // Counted down only after mAuthIntent is set, so a waiting doAuth always sees both
        // references filled.
        mAuthIntentLatch.countDown()
    }

    //region Configurations

    private fun createAuthRequest(context: Context) {
        // Response type "code" selects the authorization-code flow. By default AppAuth's builder
        // also generates the state, nonce and PKCE code verifier.
        var authRequestBuilder = AuthorizationRequest.Builder(
            mAuthStateManager!!.getCurrent(context).authorizationServiceConfiguration!!,
            mClientId.get(),
            "code",
            mConfiguration!!.redirectUri
        )
            .setScope(mConfiguration!!.scope)

        mAuthRequest.set(authRequestBuilder.build())
    }


    //endregion


}
