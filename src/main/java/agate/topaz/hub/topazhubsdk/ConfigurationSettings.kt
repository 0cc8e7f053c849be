package agate.topaz.hub.topazhubsdk

import android.net.Uri

// Configuration Project for android and unity
class ConfigurationSettings {

    /**
     * These fields are shared process-wide, so a change here affects every later reader.
     */
    companion object {

        /**
         * Stays null until the caller assigns it.
         */
        var mScope : String? = null

        var mGameId: String? = null

        var mDiscoveryUri: Uri? = null

        var mRedirectUri: Uri? = null

        // to disable or enable dark mode
        var darkMode : Boolean = false

        // default language apps
        var language: String = "Indonesian"

        // add token key & add Token value
        var tokenKeyLogin: String = "Authorization"
        /**
         * The trailing space is part of the value; without it the scheme word would join anything
         * concatenated after it.
         */
        var tokenValueLogin: String = "Bearer "

        // change endpoint backend web topaz here :
        var defaultBaseUri = "https://hub-stag.vendor.example"

        // pop up category uri
        var mPopUpCategoryUri = "https://hub-api-dev.vendor.example/News/GetCategoryByGameId?api-version=1.0"

        // self Update Game References products
        var mSelfUpdateUriProduction= "https://storage.googleapis.com/hub.vendor.example/data/configs/menu.json"

        // self Update Game References Sandbox
        var mSelfUpdateUriSandbox= "https://storage.googleapis.com/hub.vendor.example/data-sandbox/configs/menu.json"

        // self Update Game References Staging
        var mSelfUpdateUriStaging= "https://storage.googleapis.com/hub.vendor.example/data-stag/configs/menu.json"

        // self Update Game References Review
        var mSelfUpdateUriReview= "https://storage.googleapis.com/hub.vendor.example/data-review/configs/menu.json"

        // self Update Game References Dev
        var mSelfUpdateUriDev= "https://storage.googleapis.com/hub.vendor.example/data-dev/configs/menu.json"

    }
}
