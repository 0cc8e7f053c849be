/*
 * Models an access token with its expiry and optional JWT claims, and converts it to and from JSON
 * through the shared Gson instance, using the snake_case names given by SerializedName. fromJwt
 * decodes the token's payload via JwtUtils and returns null when the payload or the expiry can't
 * be read. create prefers that decoded form and otherwise wraps the raw string with the caller's
 * expiry and no claims.
 */
package id.agate.account.sdk.model

import com.google.gson.annotations.SerializedName
import id.agate.account.sdk.utils.JsonUtils
import id.agate.account.sdk.utils.JwtUtils

data class AccessToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expiration_time") val expirationTime: Long,
    val subject: String? = null,
    val issuer: String? = null,
    val scopes: Set<String>? = null,
) {

    //region Companions
    companion object {

        //region Constants
        private const val TAG = "AAccount_AccessToken"
        //endregion

        //region As Jwt Converters
        fun fromJwt(jwt: String?): AccessToken? {
            if (jwt == null) return null
            val payloadJson = JwtUtils.getPayloadJson(jwt) ?: return null
            val expirationTime = JwtUtils.getExpirationTime(payloadJson) ?: return null
            return AccessToken(
                accessToken = jwt,
                issuer = JwtUtils.getIssuer(payloadJson),
                expirationTime = expirationTime,
                scopes = JwtUtils.getScope(payloadJson),
                subject = JwtUtils.getSubject(payloadJson)
            )
        }
        //endregion

        //region Factory Methods
        fun create(accessToken: String?, expirationTime: Long?): AccessToken? {
            if (accessToken == null) return null
            if (expirationTime == null) return null
            // When the string decodes as a JWT, the expiry from its payload wins and the
            // expirationTime argument is ignored; an opaque token instead keeps the passed expiry,
            // with subject, issuer and scopes all null.
            return fromJwt(accessToken) ?: AccessToken(
                accessToken = accessToken,
                expirationTime = expirationTime,
                subject = null,
                issuer = null,
                scopes = null
            )
        }
        //endregion

        //region As Json Converters
        fun fromJson(json: String): AccessToken {
            return JsonUtils.gson.fromJson(json, AccessToken::class.java)
        }
        //endregion
    }
    //endregion

    //region Getters
    fun toJson(): String {
        return JsonUtils.gson.toJson(this)
    }
    //endregion
}
