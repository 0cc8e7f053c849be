/*
 * Builds one shared Gson instance that reads and writes AuthStateEnum and ServerStatus as numbers
 * through the two serializers, so every caller gets the same mapping.
 */
package id.agate.account.sdk.unitywrapper.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.ServerStatus

internal class JsonUtils {
    companion object {
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(AuthStateEnum::class.java, AuthStateEnumSerializer())
            .registerTypeAdapter(ServerStatus::class.java, ServerStatusSerializer())
            .create()
    }
}
