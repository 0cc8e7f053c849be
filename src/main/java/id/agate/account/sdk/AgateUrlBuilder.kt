package id.agate.account.sdk

import android.net.Uri
import android.util.Log

/**
 * Builds the account server uris for an environment.
 */
internal object AgateUrlBuilder {
    private const val TAG = "AAccount_UrlBuilder"

    /**
     * Generate a discovery uri for a selected authority / environment.
     *
     * @param environment AGATE environment for getting authority uri
     * @return OIDC discovery uri
     */
    @JvmStatic
    fun discoveryUrl(environment: String): Uri =
        Uri.Builder().apply {
            val authority = environment.getAuthority()
            scheme("https")
                .authority(authority)
                .appendPath(".well-known")
                .appendPath("openid-configuration")
        }.build()

    /**
     * Generate a server status uri for selected authority / environment.
     *
     * @param environment AGATE environment for getting authority uri
     * @return server status uri
     */
    @JvmStatic
    fun serverStatusUrl(environment: String): Uri {
        return Uri.Builder().apply {
            val authority = environment.getAuthority()
            scheme("https")
                .authority(authority)
                .appendPath("health")
        }.build()
    }

    /**
     * Gets authority for selected environment.
     *
     * @receiver AGATE environment
     * @return authority in uri string
     */
    @JvmStatic
    private fun String.getAuthority(): String {
        // Matching is exact and case-sensitive, and any other value falls through to production.
        // For example "sandbox" or "Staging" gives "accounts.sample.example".
        val authorityUri = when (this) {
            "SANDBOX" -> "accounts-sandbox.sample.example"
            "DEV", "DEVELOPMENT" -> "accounts-dev.sample.example"
            "REVIEW" -> "accounts-review.sample.example"
            "STAG", "STAGING" -> "accounts-stag.sample.example"
            // Use production for both PRODUCTION and PROD
            else -> "accounts.sample.example"
        }
        Log.i(TAG, "Getting authority URI for environment $this, authority URI = $authorityUri")
        return authorityUri
    }
}
