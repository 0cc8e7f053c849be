/*
 * Fetches a JSON health document from a fixed URL on one background thread and reports a
 * ServerStatus, plus any AccountException, to the callback. The status field maps "Healthy" and
 * "Degraded" to the matching values. Any other value, and any network, parse or other failure, is
 * reported as Unhealthy.
 */
package id.agate.account.sdk

import android.util.Log

import id.agate.account.sdk.callback.ServerStatusCallback
import id.agate.account.sdk.model.ServerStatus

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executors

import okio.Okio

import org.json.JSONException
import org.json.JSONObject

internal class ServerStatusChecker(private val endpoint: URL) :
    IServerStatusChecker {
    // initial properties
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * URL(String) throws MalformedURLException here, at construction, for a string it cannot
     * parse.
     */
    constructor(serverStatusUrl: String) : this(URL(serverStatusUrl))

    override fun checkStatus(callback: ServerStatusCallback) {

        Log.i(TAG, "Checking server status, ")

        val statusEndpoint: URL
        try {
            statusEndpoint = endpoint
        } catch (urlException: MalformedURLException) {
            Log.e(TAG, "Check server status - Failed to construct health check endpoint URL", urlException)
            callback.invoke(
                ServerStatus.Unhealthy,
                AccountException.fromInternalException(urlException)
            )
            return
        } catch (e: Exception) {
            Log.e(TAG, "Check server status - Internal error, exception: $e")
            callback.invoke(ServerStatus.Unhealthy, AccountException.fromInternalException(e))
            return
        }

        // The callback runs on the executor thread, not the caller's, and all checks share that
        // single thread, so they run one after another.
        executor.submit {
            try {
                val conn = statusEndpoint.openConnection() as HttpURLConnection
                // Redirect responses are not followed automatically.
                conn.instanceFollowRedirects = false

                // getInputStream throws an IOException for HTTP error codes of 400 and above,
                // which is reported as Unhealthy with a network exception.
                val statusResponse = conn.inputStream

                val jsonSource = Okio.buffer(Okio.source(statusResponse))
                // Reads the whole body as UTF-8 text.
                val responseBody: String = jsonSource.readString(Charset.forName("UTF-8"))

                val responseJSON = JSONObject(responseBody)
                // get throws JSONException when the status key is missing, and a non-string value
                // never matches. For example, {"status":"Degraded"} gives Degraded, while
                // {"status":"healthy"} gives Unhealthy because the match is case-sensitive.
                val status: ServerStatus? =
                    if (responseJSON.get("status") == "Healthy") ServerStatus.Healthy else if (responseJSON.get(
                            "status"
                        ) == "Degraded"
                    ) ServerStatus.Degraded else ServerStatus.Unhealthy

                callback.invoke(status, null)
            } catch (ioEx: IOException) {
                Log.e(TAG, "server status - Network error when querying userinfo endpoint : $ioEx")
                callback.invoke(ServerStatus.Unhealthy, AccountException.fromNetworkException(ioEx))
            } catch (jsonEx: JSONException) {
                Log.e(TAG, "server status - Failed to parse userinfo response : $jsonEx")
                callback.invoke(ServerStatus.Unhealthy, AccountException.fromInternalException(jsonEx))
            } catch (e: Exception) {
                Log.e(TAG, "server status - $e")
                callback.invoke(ServerStatus.Unhealthy, AccountException.fromInternalException(e))
            }
        }
    }

    companion object {
        private const val TAG = "AAccount_ServerChecker"
    }
}
