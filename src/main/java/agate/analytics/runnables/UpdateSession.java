/*
 * While Settings.IS_RUNNING is true, saves the current session's elapsed seconds, then waits
 * FILE_SESSION_SAVE_INTERVAL seconds on its own lock.
 */
package agate.analytics.runnables;

import agate.analytics.AgateAnalytics;
import agate.analytics.helpers.Settings;

import java.io.IOException;

public class UpdateSession implements Runnable {
    final Object synchLock = new Object();

    @Override
    public void run() {
        synchronized (synchLock){
            try{
                while (Settings.IS_RUNNING){
                    long currentTime = System.currentTimeMillis();
                    // Elapsed seconds without paused time. For example, now 70000, start 10000 and
                    // paused 5000 give 55.0.
                    float representativeTimeDiff = (currentTime - AgateAnalytics.StartTimeMills - AgateAnalytics.PausedTimeMills)/1000f;
                    AgateAnalytics.SessionManager.UpdateSessionPersistence(representativeTimeDiff);
                    // The interval is scaled from seconds to milliseconds, so 10 becomes 10000 ms.
                    synchLock.wait((long) Settings.FILE_SESSION_SAVE_INTERVAL*1000L);
                    synchLock.notifyAll();
                }
            }
            catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
