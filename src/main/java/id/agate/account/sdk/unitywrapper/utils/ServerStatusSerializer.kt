/*
 * Converts ServerStatus to and from a number for Gson. serialize writes its value field, and
 * deserialize passes the element's integer to ServerStatus.fromInt.
 */
package id.agate.account.sdk.unitywrapper.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import id.agate.account.sdk.model.ServerStatus

import java.lang.reflect.Type

internal class ServerStatusSerializer : JsonSerializer<ServerStatus>, JsonDeserializer<ServerStatus> {
    override fun serialize(
        src: ServerStatus?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonPrimitive(src?.value)
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ServerStatus? {
        // A null element is looked up as 0, and an element that is not a number, such as "abc",
        // makes asInt throw.
        return ServerStatus.fromInt(json?.asInt ?: 0)
    }
}
