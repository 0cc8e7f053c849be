/*
 * Reads optional long and string values from either an org.json JSONObject or a Gson JsonObject,
 * returning null when the key is absent.
 */
package id.agate.account.sdk.utils

import com.google.gson.Gson
import com.google.gson.JsonObject

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    val gson = Gson()

    /**
     * A key that exists but holds a value that can't be converted, such as "abc" for a long,
     * throws JSONException.
     */
    @Throws(JSONException::class)
    fun getLong(jwtJson: JSONObject, key: String): Long? {
        return if (jwtJson.has(key)) jwtJson.getLong(key) else null
    }

    @Throws(JSONException::class)
    fun getString(jwtJson: JSONObject, key: String): String? {
        return if (jwtJson.has(key)) jwtJson.getString(key) else null
    }

    /**
     * Any conversion failure, including a JSON null or a nested object, is caught and yields null,
     * the same as a missing key.
     */
    fun getLong(jwtJson: JsonObject, key: String): Long? {
        return try {
            if (jwtJson.has(key)) {
                jwtJson.get(key).asLong
            } else {
                null
            }
        } catch (ignored: Exception) {
            null
        }
    }

    fun getString(jwtJson: JsonObject, key: String): String? {
        return try {
            if (jwtJson.has(key)) {
                jwtJson.get(key).asString
            } else {
                null
            }
        } catch (ignored: Exception) {
            null
        }
    }
}
