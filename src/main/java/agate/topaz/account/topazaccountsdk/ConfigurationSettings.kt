package agate.topaz.account.topazaccountsdk

import android.net.Uri

/* Class that holds the configuration settings for the agate account server.
* Discovery Url:  Built from the base uri state passed on initialization.
* gameId:         The game id passed on initialization.
* Redirect URL:   The redirect url passed on initialization.
* Scope:          The scope passed on initialization.
* Token Value:    Prefix for the login token value, defaults to "Bearer ".
* */

class ConfigurationSettings {
    /**
     * Kept in the companion object, so every instance shares one set of values and each Initialize
     * call overwrites them.
     */
    companion object {
        var mDiscoveryUri: Uri? = null
        var mRedirectUri: Uri? = null
        var mGameId: String? = null
        var mScope: String? = null
        var tokenValueLogin = "Bearer "
    }
}
