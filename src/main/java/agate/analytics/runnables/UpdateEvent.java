/*
 * While Settings.IS_RUNNING is true, saves the event pool, then waits FILE_EVENT_SAVE_INTERVAL
 * seconds on its own lock before saving again.
 */
package agate.analytics.runnables;

import agate.analytics.AgateAnalytics;
import agate.analytics.helpers.Settings;

import java.io.IOException;

public class UpdateEvent implements Runnable {
    final Object synchLock = new Object();

    @Override
    public void run() {
        synchronized (synchLock){
            try{
                while (Settings.IS_RUNNING){
                    AgateAnalytics.EventPool.SaveEventPool();
                    // Seconds are scaled to milliseconds; a value of 0 would wait until notified.
                    synchLock.wait((long) Settings.FILE_EVENT_SAVE_INTERVAL*1000L);
                    synchLock.notifyAll();
                }
            }
            catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
