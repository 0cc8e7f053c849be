// Example, not a test: plays the Unity game's part for each plug-in. Unity can't run here, so this
// starts the stand-ins from stubs/, creates an activity under Robolectric, sets
// UnityPlayer.currentActivity and calls each wrapper as a game would, printing what each answers.
// Run it with: mvn -B test -Pexample
package example;

import android.app.Activity;
import android.os.Looper;

import agate.analytics.AgateAnalytics;
import agate.topaz.account.topazaccountsdk.TopazAccountUnityWrapper;
import agate.topaz.hub.topazhubsdk.TopazHubUnityWrapper;
import com.lanmevio.emerald.UnityAntiCheat;
import com.unity3d.player.UnityPlayer;
import id.agate.account.sdk.unitywrapper.AgateAccountUnityWrapper;
import standin.AnalyticsStandIn;
import standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android classes the plug-ins call, so a real Activity and main Looper
 * exist in a plain JVM run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGame() throws Exception {
        // The server is started and the analytics id and key pair is accepted before any plug-in
        // runs. AgateAnalytics.Init below uses the same pair, and the batches printed later are
        // read back from AnalyticsStandIn.
        StandInServer.start();
        AnalyticsStandIn.accept("example-game", "example-key");
        // setup() takes the activity through create, start and resume, so each wrapper is handed
        // an activity that is already running.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any wrapper is called, as it would be in a game hosting these plug-ins.
        UnityPlayer.currentActivity = activity;

        // init receives the activity first. getInstalledApp(false) runs before the package and app
        // name lists are printed.
        UnityAntiCheat.init(activity);
        print("UnityAntiCheat.isDeviceRooted", UnityAntiCheat.isDeviceRooted());
        print("UnityAntiCheat.isEmulator", UnityAntiCheat.isEmulator());
        UnityAntiCheat.getInstalledApp(false);
        print("UnityAntiCheat.isAndroidAPIBlocked", UnityAntiCheat.isAndroidAPIBlocked());
        print("UnityAntiCheat.getPackageNames", UnityAntiCheat.getPackageNames());
        print("UnityAntiCheat.getAppNames", UnityAntiCheat.getAppNames());

        // The analytics calls follow a game's order: Init, one event, one purchase, then OnPause.
        // In AgateAnalyticsTest, OnPause is what sends recorded data, so the printed batches
        // reflect it.
        AgateAnalytics.Init("example-game", "example-key", activity);
        AgateAnalytics.CreateNewCustomEvent("level", "start");
        AgateAnalytics.MakeRegularPurchase("gems", "100");
        AgateAnalytics.OnPause();
        print("analytics batches at the stand-in", AnalyticsStandIn.batches());

        TopazHubUnityWrapper hub = new TopazHubUnityWrapper();
        hub.Init(activity, activity, new String[] {"en"}, new String[] {"English"}, "en", "false", "STAG",
                "example-game", "Example Game");
        hub.ShowOverlay();
        // One second, which is 20 rounds of 50 ms, lets the overlay's posted work run before its
        // status is read.
        idle(1);
        print("TopazHubUnityWrapper.CheckOverlayStatus", hub.CheckOverlayStatus());

        TopazAccountUnityWrapper account = new TopazAccountUnityWrapper();
        account.Init(activity, activity, "STAG", "example-game", "openid profile", "example.game:/oauth2redirect",
                "Example Game");
        idle(2);
        print("TopazAccountUnityWrapper.CheckLoginStateFromSDK", account.CheckLoginStateFromSDK());

        AgateAccountUnityWrapper agateAccount = new AgateAccountUnityWrapper();
        // The waits after initialize and checkServerStatus let their asynchronous work finish
        // before getAuthState is printed. dispose then comes last.
        agateAccount.initialize("init", "STAG", "example-client", "openid profile", "example.game:/callback", null);
        idle(2);
        agateAccount.checkServerStatus("status");
        idle(1);
        print("AgateAccountUnityWrapper.getAuthState", agateAccount.getAuthState());
        agateAccount.dispose();
    }

    /**
     * Each answer carries the "EXAMPLE" prefix so it can be picked out of the test output.
     */
    private static void print(String call, Object answer) {
        System.out.println("EXAMPLE " + call + " -> " + answer);
    }

    /** Lets the main looper and the plug-ins' worker threads run for a while. */
    private static void idle(int seconds) throws InterruptedException {
        // seconds * 20 rounds of 50 ms come to about the given time; idle(2), for example, runs 40
        // rounds.
        for (int i = 0; i < seconds * 20; i++) {
            // Runs the tasks posted to the main looper so far, since under Robolectric they wait
            // until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep leaves time for the plug-ins' own threads between rounds.
            Thread.sleep(50);
        }
    }
}
