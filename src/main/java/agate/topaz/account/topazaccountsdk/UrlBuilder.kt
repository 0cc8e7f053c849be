package agate.topaz.account.topazaccountsdk

import android.net.Uri

class UrlBuilder {
    fun DiscoveryUrl(baseUriState: String): Uri {
        val configUrl = Uri.Builder()
        // Matching is exact and case-sensitive, so any other value, even "dev", yields the
        // authority "authority".
        val authority = when (baseUriState) {
            "DEV" -> "accounts-dev.studio.example"
            "STAG" -> "accounts-stag.studio.example"
            "REVIEW" -> "accounts-review.studio.example"
            "SANDBOX" -> "accounts-sandbox.studio.example"
            "PROD" -> "accounts.studio.example"
            else ->  "authority"
        }
        configUrl
            .scheme("https")
            .authority(authority)
            .appendPath(".well-known")
            .appendPath("openid-configuration")

        return configUrl.build()
    }
}
