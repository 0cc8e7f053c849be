/*
 * Reads claims from a JWT by splitting it at dots, Base64URL-decoding the middle part and parsing
 * it into a Gson JsonObject that the getters then take. The plain getters return null on a missing
 * or unconvertible claim, while the Throwable variants throw instead.
 */
package id.agate.account.sdk.utils

import android.util.Base64
import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import org.json.JSONException

import java.lang.reflect.Type

internal object JwtUtils {
    private const val TAG = "AAccount_JwtUtils"

    fun getPayloadJson(jwt: String) : JsonObject? {
        val parts = jwt.split('.')
        // "h.p.s" gives three parts and is decoded, while "h.p" or "h.p.s.x" returns null without
        // decoding.
        return if (parts.size != 3) {
            null
        } else {
            try {
                val payload = String(Base64.decode(parts[1], Base64.URL_SAFE))
                // A payload that decodes but is not a JSON object, such as an array, throws here
                // and is caught as null.
                JsonParser.parseString(payload).asJsonObject
            } catch (ignored : Exception) {
                Log.e(TAG, "failed to parse JWT payload")
                null
            }
        }
    }

    /**
     * Only the part count is checked, and the parts are not decoded.
     */
    fun isJwt(jwt: String) : Boolean {
        val parts = jwt.split('.')
        return parts.size == 3
    }

    fun getExpirationTime(jsonObject: JsonObject): Long? = JsonUtils.getLong(jsonObject, "exp")

    @Throws(JSONException::class)
    fun getExpirationTimeThrowable(jsonObject: JsonObject): Long {
        // A missing exp makes this throw rather than return null.
        return jsonObject["exp"].asLong
    }

    fun getSubject(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "sub")

    @Throws(JSONException::class)
    fun getSubjectThrowable(jsonObject: JsonObject): String {
        return jsonObject["sub"].asString
    }

    fun getIssuer(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "iss")

    @Throws(JSONException::class)
    fun getIssuerThrowable(jsonObject: JsonObject): String {
        return jsonObject["iss"].asString
    }

    fun getScope(jsonObject: JsonObject): Set<String>? {
        return try {
            getScopeThrowable(jsonObject)
        } catch (ignored: Exception) {
            null
        }
    }

    @Throws(JSONException::class)
    fun getScopeThrowable(jsonObject: JsonObject): Set<String>? {
        val stringSetElement = jsonObject["scope"]
        // The TypeToken keeps the Set<String> type so Gson builds a set of strings. A missing
        // scope yields null, and a space-separated string such as "openid email" throws, which
        // getScope turns into null.
        val listType: Type = object : TypeToken<Set<String>?>() {}.type
        return JsonUtils.gson.fromJson(stringSetElement, listType)
    }

    fun getName(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "name")

    fun getGivenName(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "given_name")

    fun getMiddleName(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "middle_name")

    fun getFamilyName(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "family_name")

    fun getNickname(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "nickname")

    fun getPreferredUsername(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "preferred_username")

    fun getEmail(jsonObject: JsonObject): String? = JsonUtils.getString(jsonObject, "email")
}
