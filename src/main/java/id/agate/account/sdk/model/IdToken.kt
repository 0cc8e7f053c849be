/*
 * Models an ID token as the raw JWT with its expiry and subject, serialized to and from JSON
 * through the shared Gson instance under snake_case names. fromJwt returns null for a null string
 * or when JwtUtils can't read the payload or the expiry.
 */
package id.agate.account.sdk.model

import com.google.gson.annotations.SerializedName
import id.agate.account.sdk.utils.JsonUtils
import id.agate.account.sdk.utils.JwtUtils

data class IdToken(
    @SerializedName("id_token") val idToken: String,
    @SerializedName("expiration_time") val expirationTime: Long?,
    val subject: String?,
) {

    //region Companions
    companion object {

        //region As Jwt Converters
        fun fromJwt(jwt: String?): IdToken? {
            if (jwt == null) return null
            val payloadJson = JwtUtils.getPayloadJson(jwt) ?: return null
            // Although expirationTime is nullable in the type, this path never builds an IdToken
            // without one; only JSON lacking the field can yield null.
            val expirationTime = JwtUtils.getExpirationTime(payloadJson) ?: return null
            return IdToken(
                idToken = jwt,
                expirationTime = expirationTime,
                subject = JwtUtils.getSubject(payloadJson)
            )
        }
        //endregion

        //region As Json Converters
        fun fromJson(json: String): IdToken {
            return JsonUtils.gson.fromJson(json, IdToken::class.java)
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
