/*
 * Converts AuthStateEnum to and from a number for Gson. serialize writes the enum's value field,
 * and deserialize passes the element's integer to AuthStateEnum.fromInt.
 */
package id.agate.account.sdk.unitywrapper.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import id.agate.account.sdk.model.AuthStateEnum

import java.lang.reflect.Type

internal class AuthStateEnumSerializer : JsonSerializer<AuthStateEnum>, JsonDeserializer<AuthStateEnum> {
    override fun serialize(
        src: AuthStateEnum?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return JsonPrimitive(src?.value)
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): AuthStateEnum? {
        // A null element is looked up as 0, and an element that is not a number, such as "abc",
        // makes asInt throw.
        return AuthStateEnum.fromInt(json?.asInt ?: 0)
    }
}
