/*
 * Builds HTTPS addresses from an environment name (DEV, STAG, PROD, REVIEW or SANDBOX) by mapping
 * it to a host or storage folder and appending fixed segments with Android's Uri.Builder. Each
 * method does its own lookup and keeps no state, so calls can come in any order. Any other name,
 * including a different case such as "dev", falls to the literal "authority".
 */
package agate.topaz.hub.topazhubsdk

import android.net.Uri

class UrlBuilder {
    fun DiscoveryUrl(baseUriState: String): Uri {
        // The match is exact and case-sensitive; here the name picks the host.
        val baseUri: String = when (baseUriState) {
            "DEV" -> "accounts-dev.studio.example"
            "STAG" -> "accounts-stag.studio.example"
            "PROD" -> "accounts.studio.example"
            "REVIEW" -> "accounts-review.studio.example"
            "SANDBOX" -> "accounts-sandbox.studio.example"
            else -> "authority"
        }
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https").authority(baseUri).appendPath(".well-known")
            .appendPath("openid-configuration")
        return uriBuilder.build()
    }

    fun SelfUpdateUrl(baseUriState: String): Uri {
        // Here the name picks a folder segment under a fixed storage host, not a host.
        val baseUri: String = when (baseUriState) {
            "DEV" -> "data-dev"
            "STAG" -> "data-stag"
            "PROD" -> "data"
            "REVIEW" -> "data-review"
            "SANDBOX" -> "data-sandbox"
            else -> "authority"
        }
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https").authority("storage.googleapis.com").appendPath("portal.studio.example")
            .appendPath(baseUri).appendPath("configs").appendPath("menu.json")
        return uriBuilder.build()
    }

    fun MenuOverrideUrl(baseUriState: String, gameId: String): Uri {
        val baseUri: String = when (baseUriState) {
            "DEV" -> "data-dev"
            "STAG" -> "data-stag"
            "PROD" -> "data"
            "REVIEW" -> "data-review"
            "SANDBOX" -> "data-sandbox"
            else -> "authority"
        }
        val uriBuilder = Uri.Builder()
        // appendPath encodes gameId, so a slash inside it becomes %2F rather than adding another
        // path level.
        uriBuilder.scheme("https").authority("storage.googleapis.com").appendPath("portal.studio.example")
            .appendPath(baseUri).appendPath("configs").appendPath("games").appendPath(gameId)
            .appendPath("menu-override.json")
        return uriBuilder.build()
    }

    fun PopUpCategoryUrl(baseUriState: String): Uri {
        val baseUri: String = when (baseUriState) {
            "DEV" -> "portal-api-dev.studio.example"
            "STAG" -> "portal-api-stag.studio.example"
            "PROD" -> "portal-api.studio.example"
            "REVIEW" -> "portal-api-review.studio.example"
            "SANDBOX" -> "portal-api-sandbox.studio.example"
            else -> "authority"
        }
        val uriBuilder = Uri.Builder()
        // This asks for api-version 0.0, while BaseUrlToGetPopUpMenu builds the same path with
        // 1.0.
        uriBuilder.scheme("https").authority(baseUri).appendPath("News")
            .appendPath("GetCategoryByGameId").appendQueryParameter("api-version", "0.0");
        return uriBuilder.build()
    }

    fun BaseUrlForPopUpMenu(baseUriState: String, gameId: String, menuName: String): String {
        val baseUri: String = when (baseUriState) {
            "DEV" -> "portal-dev.studio.example"
            "STAG" -> "portal-stag.studio.example"
            "PROD" -> "portal.studio.example"
            "REVIEW" -> "portal-review.studio.example"
            "SANDBOX" -> "portal-sandbox.studio.example"
            else -> "authority"
        }
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https").authority(baseUri).appendPath("en")
            .appendPath("News").appendPath("NewsList").appendQueryParameter("gameId", gameId)
            .appendQueryParameter("category", menuName);
        return uriBuilder.build().toString()
    }

    fun BaseUrlToGetPopUpMenu(baseUriState: String): String {
        val baseUri: String = when (baseUriState) {
            "DEV" -> "portal-api-dev.studio.example"
            "STAG" -> "portal-api-stag.studio.example"
            "PROD" -> "portal-api.studio.example"
            "REVIEW" -> "portal-api-review.studio.example"
            "SANDBOX" -> "portal-api-sandbox.studio.example"
            else -> "authority"
        }
        val uriBuilder = Uri.Builder()
        // The path matches PopUpCategoryUrl, but the version here is 1.0 and the result comes back
        // as a String.
        uriBuilder.scheme("https").authority(baseUri).appendPath("News")
            .appendPath("GetCategoryByGameId").appendQueryParameter("api-version", "1.0");
        return uriBuilder.build().toString()
    }
}
