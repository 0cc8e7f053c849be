/*
 * Holds the claims of a user-info response together with the raw JSON they came from. fromRawJson
 * parses the text with Gson's JsonParser and reads the subject, name, preferred username, nickname
 * and email through JwtUtils helpers. toJson and fromJson round-trip the whole object, rawJson
 * included, through the shared Gson instance.
 */
package id.agate.account.sdk.model

import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import id.agate.account.sdk.utils.JsonUtils
import id.agate.account.sdk.utils.JwtUtils
import org.json.JSONException

data class UserInfo(
    @SerializedName("raw_json") val rawJson: String,
    val subject: String,
    val name: String?,
    @SerializedName("preferred_username") val preferredUsername: String?,
    val nickname: String?,
    val email: String?,
) {

    //region Companions
    companion object {

        //region Constants
        private const val TAG = "AAccount_UserInfo"
        //endregion

        //region As Raw Json Converters
        @Throws(JSONException::class)
        fun fromRawJson(rawJson: String): UserInfo {
            // asJsonObject throws IllegalStateException when the parsed JSON is an array or
            // primitive rather than an object.
            val payloadJson = JsonParser.parseString(rawJson).asJsonObject
            // Subject is the only claim that must be non-null here; the other four may be null.
            return UserInfo(
                rawJson = rawJson,
                subject = JwtUtils.getSubjectThrowable(payloadJson),
                name = JwtUtils.getName(payloadJson),
                preferredUsername = JwtUtils.getPreferredUsername(payloadJson),
                nickname = JwtUtils.getNickname(payloadJson),
                email = JwtUtils.getEmail(payloadJson)
            )
        }
        //endregion

        //region As Json Converters
        fun fromJson(json: String): UserInfo {
            return JsonUtils.gson.fromJson(json, UserInfo::class.java)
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
