/*
 * Handles any broadcast it receives, and only on API level 22 or lower. It first checks that the
 * four save folders for events, transactions, custom sessions and sessions can be listed. If they
 * can, it sets a repeating wake-up alarm that broadcasts to InternetConnectionReceiver about every
 * fifteen minutes, with the first one about five seconds from now.
 */
package agate.analytics.helpers.receivers;

import agate.analytics.helpers.Settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // File.listFiles returns null when the path is not a directory or cannot be read,
            // which is what the check below tests.
            File[] eventFileList = new File(Settings.DEFAULT_EVENT_FILE_PATH).listFiles();
            File[] transactionFileList = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH).listFiles();
            File[] customsessionFileList = new File(Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH).listFiles();
            File[] sessionFileList = new File(Settings.DEFAULT_SESSION_SAVE_PATH).listFiles();

            //only schedule the connectivity check when all save folders can be listed
            if (eventFileList != null && transactionFileList != null && customsessionFileList != null && sessionFileList != null) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if(alarmMgr!=null){
                    Intent intent = new Intent(context, InternetConnectionReceiver.class);
                    // InternetConnectionReceiver builds its PendingIntent with the same request
                    // code 12345 so it can cancel this alarm. FLAG_UPDATE_CURRENT reuses a
                    // matching PendingIntent rather than adding a second one.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // RTC_WAKEUP wakes the device, and an inexact repeat lets the system batch the
                    // alarm with others.
                    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 5000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
                }
            }
        }
    }
}
