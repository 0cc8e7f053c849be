/*
 * Runs on each broadcast it gets, such as the alarm BootReceiver sets. When mobile or Wi-Fi
 * reports CONNECTED, it cancels that repeating alarm and sends the stored analytics. Otherwise it
 * does nothing, so the alarm fires again later.
 */
package agate.analytics.helpers.receivers;

import agate.analytics.AgateAnalytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class InternetConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either connection is enough, and the mobile lookup is null-checked before its state is
        // read.
        if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ||
                (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 12345 and the received intent rebuild the PendingIntent that
            // BootReceiver set, so cancel stops its repeats even if the send below fails.
            PendingIntent pi = PendingIntent.getBroadcast(context, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pi);
            try {
                AgateAnalytics.SendDataToServer();
            } catch (IOException e) {
                // A failed send is only logged, and the alarm is already cancelled, so no retry is
                // scheduled here.
                e.printStackTrace();
            }
        }
    }
}
