/*
 * Posts a JSON body holding topazFragment.gameId under "gameID" to the URL given as the task's
 * first parameter on a background thread, then hands the response body to
 * topazFragment.SetPopUpJson on the main thread. Any exception prints a stack trace and yields
 * null, so nothing is delivered.
 */
package agate.topaz.hub.topazhubsdk

import android.os.AsyncTask

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class GetPopUpJsonAsyncTask(topaz: TopazHubMainView) : AsyncTask<String, Void, String>() {
    private var topazFragment: TopazHubMainView = topaz

    override fun doInBackground(vararg params: String): String? {
        // execute must be given at least one URL, otherwise params[0] throws.
        return GetPopUpJson(params[0])
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        if (result != null) topazFragment.SetPopUpJson(result)
    }

    fun GetPopUpJson(url: String?): String? {
        val json = JSONObject()
        json.accumulate("gameID", topazFragment.gameId)
        val client = OkHttpClient.Builder().build()

        val body = RequestBody.create(MediaType.parse("application/json"),json.toString())
        val request = Request.Builder().url(url!!).post(body).build()

        try{
            // The blocking call runs here only because GetPopUpJson is invoked from
            // doInBackground.
            val response = client.newCall(request).execute()

            return response.body()!!.string()

        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }
}
