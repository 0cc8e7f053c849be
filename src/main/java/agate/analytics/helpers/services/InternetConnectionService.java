/*
 * Job that sends stored analytics through AgateAnalytics.SendDataToServer when mobile or Wi-Fi
 * reports CONNECTED. The send runs inside onStartJob, so it has ended by the time the method
 * returns. Both branches return false, which tells the system no work is still running.
 */
package agate.analytics.helpers.services;

import agate.analytics.AgateAnalytics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class InternetConnectionService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same connectivity test as InternetConnectionReceiver: the mobile info is
        // null-checked and the Wi-Fi state is read directly.
        if((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ||
                (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)){
            try {
                AgateAnalytics.SendDataToServer();
            } catch (IOException e) {
                // An IOException is logged and the job still reports itself finished.
                e.printStackTrace();
            }
            // The send has ended by the time this returns, so, as offline, the job reports itself
            // finished.
            return false;
        }
        else return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule the job after a stop.
        return false;
    }
}
