/*
 * Sends stored analytics, then waits HTTP_SEND_INTERVAL seconds on its own lock. It repeats while
 * Settings.IS_RUNNING is true.
 */
package agate.analytics.runnables;

import agate.analytics.AgateAnalytics;
import agate.analytics.helpers.Settings;

import java.io.IOException;

public class SendMessage implements Runnable {
    final Object synchLock = new Object();

    @Override
    public void run() {
        synchronized (synchLock){
            while (Settings.IS_RUNNING){
                try{
                    AgateAnalytics.SendDataToServer();
                    // The interval is in seconds and is scaled to milliseconds, for example 30
                    // becomes 30000. wait(0) waits until a notify instead of timing out.
                    synchLock.wait((long) Settings.HTTP_SEND_INTERVAL*1000L);
                    synchLock.notifyAll();
                }
                catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
