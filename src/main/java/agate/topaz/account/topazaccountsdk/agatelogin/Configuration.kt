package agate.topaz.account.topazaccountsdk.agatelogin

import agate.topaz.account.topazaccountsdk.ConfigurationSettings

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * The sign-in configuration: discovery uri, redirect uri, scope and the game id as client id, all
 * read from ConfigurationSettings. The last accepted configuration is kept in private preferences
 * so that a change of settings can be told.
 */
class Configuration {
    companion object {
        private const val PREFS_NAME = "config"
        private const val KEY_LAST = "lastConfiguration"
        private var instance: Configuration? = null
    }

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null

    val connectionBuilder: ConnectionBuilder = DefaultConnectionBuilder.INSTANCE
    val discoveryUri: Uri get() = ConfigurationSettings.mDiscoveryUri!!
    val redirectUri: Uri get() = ConfigurationSettings.mRedirectUri!!
    val scope: String? get() = ConfigurationSettings.mScope
    val clientId: String? get() = ConfigurationSettings.mGameId
    // None configured: the discovery document's user info endpoint is used.
    val userInfoEndpointUri: Uri? = null

    val configurationError: String?
        get() = when {
            ConfigurationSettings.mDiscoveryUri == null -> "Discovery uri is not set"
            ConfigurationSettings.mRedirectUri == null -> "Redirect uri is not set"
            ConfigurationSettings.mGameId.isNullOrEmpty() -> "Game id is not set"
            else -> null
        }
    val isValid: Boolean get() = configurationError == null

    fun getInstance(context: Context?): Configuration? {
        val app = context!!.applicationContext
        synchronized(Configuration::class.java) {
            if (instance?.appContext !== app) {
                instance = Configuration().also {
                    it.appContext = app
                    it.prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                }
            }
            return instance
        }
    }

    /** True when settings are set and differ from the last accepted ones (or none was accepted). */
    fun hasConfigurationChanged(context: Context?): Boolean {
        val current = currentConfiguration() ?: return false
        return current != prefs!!.getString(KEY_LAST, null)
    }

    fun acceptConfiguration() {
        prefs!!.edit().putString(KEY_LAST, currentConfiguration()).commit()
    }

    private fun currentConfiguration(): String? {
        val discovery = ConfigurationSettings.mDiscoveryUri ?: return null
        return "$discovery|${ConfigurationSettings.mRedirectUri}|${ConfigurationSettings.mScope}|${ConfigurationSettings.mGameId}"
    }
}
