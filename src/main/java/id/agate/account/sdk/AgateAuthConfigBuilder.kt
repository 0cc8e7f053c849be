/*
 * Collects OAuth client settings through chained setters and turns them into an AuthConfig. build
 * fails with CONFIG_NOT_VALID when clientId or redirectUri was never set. It then derives the
 * discovery and server status URLs from the chosen environment. Scopes accumulate as one
 * space-separated string that starts as openid.
 */
package id.agate.account.sdk

import android.content.Context
import android.net.Uri
import id.agate.account.sdk.AccountException.GeneralErrors
import id.agate.account.sdk.model.Environment
import id.agate.account.sdk.utils.JsonUtils
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.connectivity.ConnectionBuilder

class AgateAuthConfigBuilder {
    private var clientId: String? = null
    private var redirectUri: Uri? = null
    private var endSessionRedirectUri: Uri? = null
    /**
     * Space-separated scope string; for example, addScope("email") on the default gives "openid
     * email".
     */
    private var scope: String = "openid"
    private var environment: Environment = Environment.PRODUCTION

    private var connectionBuilder: ConnectionBuilder? = null
    private var browserMatcher: BrowserMatcher? = null

    fun setEnvironment(environment: Environment): AgateAuthConfigBuilder {
        this.environment = environment
        return this
    }

    /**
     * Parses the value with Environment.fromString and rethrows any exception as CONFIG_NOT_VALID
     * naming the environment field, with the original as cause.
     */
    fun setEnvironment(environment: String): AgateAuthConfigBuilder {
        try {
            this.environment = Environment.fromString(environment)
            return this
        } catch (e: Exception) {
            throw AccountException.fromTemplate(GeneralErrors.CONFIG_NOT_VALID, "[\"environment\"]", null, e)
        }
    }

    /**
     * Replaces the whole scope string, including the default openid.
     */
    fun setScopes(scope: String): AgateAuthConfigBuilder {
        this.scope = scope
        return this
    }

    /**
     * Adds a separator only when something is already present, so after setScopes(""),
     * addScope("profile") yields "profile".
     */
    fun addScope(scope: String): AgateAuthConfigBuilder {
        if (this.scope.isEmpty()) {
            this.scope += scope
        } else {
            this.scope += " $scope"
        }
        return this
    }

    fun addScopes(scopes: List<String>): AgateAuthConfigBuilder {
        // Joins the list with spaces and appends it in one step, so listOf("a", "b") on the
        // default gives "openid a b".
        this.scope += "${if (this.scope.isEmpty()) "" else " "}${scopes.joinToString(" ")}"
        return this
    }

    fun setClientId(clientId: String): AgateAuthConfigBuilder {
        this.clientId = clientId
        return this
    }

    fun setRedirectUri(uri: Uri): AgateAuthConfigBuilder {
        this.redirectUri = uri
        return this
    }

    /**
     * Nullable, and AgateAccountClient.endSession refuses to run when this stays null or equals
     * Uri.EMPTY.
     */
    fun setEndSessionRedirectUri(uri: Uri?): AgateAuthConfigBuilder {
        this.endSessionRedirectUri = uri
        return this
    }

    fun setBrowserMatcher(browserMatcher: BrowserMatcher): AgateAuthConfigBuilder {
        this.browserMatcher = browserMatcher
        return this
    }

    fun setConnectionBuilder(connectionBuilder: ConnectionBuilder): AgateAuthConfigBuilder {
        this.connectionBuilder = connectionBuilder
        return this
    }

    fun build(context: Context): AuthConfig {
        // Gathers every missing required field before throwing, so one error can name both,
        // serialized by Gson as ["clientId","redirectUri"].
        val nullFields = mutableListOf<String>()
        if (clientId == null) {
            nullFields.add(this::clientId.name)
        }
        if (redirectUri == null) {
            nullFields.add(this::redirectUri.name)
        }
        if (nullFields.size > 0) {
            throw AccountException.fromTemplate(
                GeneralErrors.CONFIG_NOT_VALID,
                JsonUtils.gson.toJson(nullFields),
                null,
                null
            )
        }

        // Both URLs are derived from the selected environment, which is Environment.PRODUCTION
        // unless changed.
        val discoveryUrl = AgateUrlBuilder.discoveryUrl(environment.name)
        val serverStatusUrl = AgateUrlBuilder.serverStatusUrl(environment.name)

        // The non-null assertions are covered by the check above, while browserMatcher and
        // connectionBuilder stay null when never set.
        val config = AuthConfig.Config(
            clientId = clientId!!,
            scope = scope,
            redirectUri = redirectUri!!,
            endSessionRedirectUri = endSessionRedirectUri,
            discoveryUri = discoveryUrl,
            serverStatusUri = serverStatusUrl
        )

        return AuthConfig(
            context = context,
            config = config,
            browserMatcher = browserMatcher,
            connectionBuilder = connectionBuilder
        )
    }
}
