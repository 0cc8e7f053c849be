/*
 * Names a deployment environment; fromString accepts the abbreviations DEV, STAG and PROD,
 * otherwise requires the exact constant name, so lowercase "prod" makes valueOf throw
 * IllegalArgumentException.
 */
package id.agate.account.sdk.model

enum class Environment {
    PRODUCTION,
    SANDBOX,
    STAGING,
    REVIEW,
    DEVELOPMENT;

    companion object {
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun fromString(stringValue: String): Environment {

            // Special cases
            when (stringValue) {
                "DEV" -> return DEVELOPMENT
                "STAG" -> return STAGING
                "PROD" -> return PRODUCTION
            }

            // Generic cases
            return valueOf(stringValue)
        }
    }
}
