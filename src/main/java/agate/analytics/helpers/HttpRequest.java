/*
 * Sends one JSON POST from an AsyncTask worker and returns the reply text as the task's result.
 * doInBackground takes the url as its first parameter and the body as its second, writes the body
 * as UTF-8, then reads the whole reply into memory. Any exception, including a missing parameter,
 * ends in null, and once a connection is opened the finally block disconnects it on every path.
 */
package agate.analytics.helpers;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body to the analytics server. execute(url, json).get() gives the reply body, or
 * null when the request fails or the server answers 400 or above.
 */
public class HttpRequest extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // Connecting and reading may each take up to 15 s, so a silent server can hold a
            // caller's get() for about 30 s before null comes back.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            OutputStream out = connection.getOutputStream();
            out.write(params[1].getBytes(StandardCharsets.UTF_8));
            out.close();

            // Checked before getInputStream, which throws for error codes; returning here gives
            // null without printing a stack trace.
            if (connection.getResponseCode() >= 400)
                return null;

            InputStream in = connection.getInputStream();
            // The reply is copied in 4096-byte chunks until read returns -1, then decoded as UTF-8
            // in one step.
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                reply.write(buffer, 0, read);
            in.close();

            return reply.toString("UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
