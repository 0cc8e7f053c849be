/*
 * Holds the client settings for the sign-in flow and rejects them at construction if required
 * fields are missing. Before validating, it fills in default browser matching and connection
 * building and picks a server status checker. It also records whether the settings differ from the
 * last accepted ones by keeping a hash in private shared preferences. hasConfigurationChanged
 * compares the current hash against the stored value, and acceptConfiguration stores the current
 * one.
 */
package id.agate.account.sdk

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import id.agate.account.sdk.utils.JsonUtils

import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

class AuthConfig(
    val context: Context,
    val config: Config,
    browserMatcher: BrowserMatcher?,
    connectionBuilder: ConnectionBuilder?
) {
    val browserMatcher: BrowserMatcher
    val connectionBuilder: ConnectionBuilder
    val serverStatusChecker: IServerStatusChecker
    private val mPrefs: SharedPreferences
    private val configHashCode: Int

    /**
     * As a data class, its hashCode covers all six fields, so changing any one of them changes
     * configHashCode and makes hasConfigurationChanged return true.
     */
    data class Config(
        val clientId: String,
        val scope: String,
        val redirectUri: Uri,
        val endSessionRedirectUri: Uri?,
        val discoveryUri: Uri,
        val serverStatusUri: Uri?
    )

    val clientId: String
        get() = config.clientId

    val scope: String
        get() = config.scope

    val redirectUri: Uri
        get() = config.redirectUri

    val endSessionRedirectUri: Uri?
        get() = config.endSessionRedirectUri

    val discoveryUri: Uri
        get() = config.discoveryUri

    val serverStatusUri: Uri?
        get() = config.serverStatusUri

    fun hasConfigurationChanged(): Boolean {
        val lastHashCode = lastKnownConfigHashCode
        return configHashCode != lastHashCode
    }

    /**
     * Returns 0 when no hash was ever accepted, so a first run reports a change unless the config
     * hash itself is 0.
     */
    private val lastKnownConfigHashCode: Int
        get() = mPrefs.getInt(KEY_LAST_HASH, 0)

    fun acceptConfiguration() {
        // apply writes asynchronously, so this preferences instance sees the new hash at once but
        // the disk write may happen later.
        mPrefs.edit().putInt(KEY_LAST_HASH, configHashCode).apply()
    }

    val isValid: Boolean
        get() = true

    init {
        this.browserMatcher = browserMatcher ?: AnyBrowserMatcher.INSTANCE
        this.connectionBuilder = connectionBuilder ?: DefaultConnectionBuilder.INSTANCE
        val serverStatusChecker: IServerStatusChecker

        // A null or empty status URI selects a checker that needs no endpoint. Otherwise, any
        // failure while building ServerStatusChecker is rethrown as CONFIG_NOT_VALID naming
        // serverStatusUri.
        if (config.serverStatusUri == null || config.serverStatusUri == Uri.EMPTY) {
            serverStatusChecker = AlwaysHealthyServerChecker()
        } else {
            try {
                serverStatusChecker = ServerStatusChecker(config.serverStatusUri.toString())
            } catch (ex: Exception) {
                throw AccountException.fromTemplate(
                    AccountException.GeneralErrors.CONFIG_NOT_VALID,
                    "[\"serverStatusUri\"]",
                    null, ex
                )
            }
        }
        this.serverStatusChecker = serverStatusChecker

        // Every field check runs before the throw, so one exception lists all bad fields as a JSON
        // array. For example, a blank clientId with scope "profile" yields ["clientId","openid"].
        // The scope check is a substring match.
        val invalidFields = ArrayList<String>()
        if (config.clientId.isBlank()) {
            invalidFields.add("clientId")
        }
        if (!config.scope.contains("openid")) {
            invalidFields.add("openid")
        }
        if (config.redirectUri == Uri.EMPTY) {
            invalidFields.add("redirectUri")
        }
        if (config.discoveryUri == Uri.EMPTY) {
            invalidFields.add("discoveryUri")
        }

        if (invalidFields.size > 0) {
            throw AccountException.fromTemplate(
                AccountException.GeneralErrors.CONFIG_NOT_VALID,
                JsonUtils.gson.toJson(invalidFields), null, null
            )
        }

        // Assigned only after validation passes, so an invalid config never opens the preferences
        // file.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        configHashCode = config.hashCode()
    }

    companion object {
        private const val TAG = "AAccount_AuthConfig"
        private const val PREFS_NAME = "AAccount_config"
        private const val KEY_LAST_HASH = "AAccount_lastHash"
    }
}
