/*
 * While Settings.IS_RUNNING is true, repeatedly checks whether a custom session is active. While
 * one is, it saves the session's elapsed seconds, then waits FILE_CUSTOM_SESSION_SAVE_INTERVAL
 * seconds on its own lock.
 */
package agate.analytics.runnables;

import agate.analytics.AgateAnalytics;
import agate.analytics.helpers.Settings;

import java.io.IOException;

public class UpdateCustomSession implements Runnable {
    final Object synchLock = new Object();

    @Override
    public void run() {
        synchronized (synchLock){
            try{
                while (Settings.IS_RUNNING){
                    if(AgateAnalytics.CustomSession.GetCustomSessionStatus()){
                        while (AgateAnalytics.CustomSession.GetCustomSessionStatus()){
                            long currentTime = System.currentTimeMillis();
                            // Elapsed seconds without paused time. For example, now 100000, start
                            // 40000 and paused 10000 give 50000 / 1000 = 50.0.
                            float representativeTimeDiff = (currentTime - AgateAnalytics.StartTimeMills - AgateAnalytics.PausedTimeMills)/1000f;
                            AgateAnalytics.CustomSession.UpdateCustomSessoinPersistence(representativeTimeDiff);
                            // The interval is scaled from seconds to milliseconds. The lock is
                            // released during the wait.
                            synchLock.wait((long) Settings.FILE_CUSTOM_SESSION_SAVE_INTERVAL*1000L);
                            synchLock.notifyAll();
                        }
                    }
                }
            }
            catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
