/*
 * Tests TopazUnityWrapper, which puts the hub and the account SDK behind one Unity-facing object.
 * Each test resets Unity's messages and the account settings through TopazAccountTest.newProcess,
 * and runs AsyncTasks inline. Init gets the two trailing flags both true or both false. With them
 * true, calls reach the hub overlay and the account login; with them false, getters answer with
 * placeholder text and only the initialize message reaches Unity.
 */
package agate.topaz.hub.topazandroidwrapperunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import agate.topaz.account.topazaccountsdk.TopazAccountTest;
import agate.topaz.hub.topazhubsdk.R;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.function.UnaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TopazUnityWrapperTest {
    private Activity activity;
    private TopazUnityWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // AsyncTasks run on the calling thread, so their work is done by the time the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared under the list's lock, the same lock TopazAccountTest.sent takes.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        TopazAccountTest.newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper = new TopazUnityWrapper();
    }

    private void init(boolean enabled) {
        // The same flag is passed for both trailing parameters, so a test enables or disables both
        // parts together.
        wrapper.Init(activity, activity, new String[] {"en"}, new String[] {"English"}, "en", "false", "STAG",
                "agt.test", "openid profile", "agt.test:/oauth2redirect", "Test Game", enabled, enabled);
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by one second, which runs delayed posts as well as
        // queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void enabledPartsRunThroughTheHubAndTheAccount() {
        init(true);
        assertTrue(UnityPlayer.messages.contains("TopazObject|OnInitialize|true"));
        assertTrue(UnityPlayer.messages.contains("TopazObject|InternalOnInitializedAccount|true"));

        wrapper.ShowOverlay();
        idle();
        assertTrue(wrapper.getTopazHub().CheckIfOverlayIsOpen());
        wrapper.ShowOverlayByTabAlias("news");
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount()); // one v_wrapper, holding the account and the hub
        // closed from inside the hub, then opened again from Unity
        wrapper.getTopazHub().getView().findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(wrapper.getTopazHub().CheckIfOverlayIsOpen());
        wrapper.ShowOverlay();
        idle();
        assertTrue(UnityPlayer.messages.contains("TopazObject|ReceiveOverlayStateFromSDK|false"));
        assertTrue(wrapper.getTopazHub().CheckIfOverlayIsOpen());
        // Two opens sent two InternalOnOpenOverlay messages, and the reopen after the close reused
        // the one container instead of adding another.
        assertEquals(2, UnityPlayer.messages.stream().filter("TopazObject|InternalOnOpenOverlay|"::equals).count());
        assertEquals(1, content.getChildCount());
        assertEquals(content.getChildAt(0), wrapper.getTopazHub().getView().getParent());

        assertFalse(wrapper.CheckLoginStateFromSDK());
        assertEquals("NO TOKEN", wrapper.GetLoginTokenFromSDK());
        assertNull(wrapper.GetUserID());
        assertEquals("NULL", wrapper.GetUserInfoJSON());
        wrapper.InjectAgateAccessToken("token-1", "user-1");
        assertTrue(UnityPlayer.messages.contains("TopazObject|InternalOnAgateAccessTokenInjected|"));
        // the account reads the token that the hub stored
        assertEquals("token-1", wrapper.GetLoginTokenFromSDK());
    }

    @Test
    public void loginThroughTheWrapperReachesUnity() throws Exception {
        // The activity here is a plain Activity, so the browser must be registered on it before
        // AppAuth can start the authorization step.
        TopazAccountTest.installBrowser(activity);
        init(true);
        // The account inside the wrapper must have its login prepared before DoUnityLogin, so that
        // browse finds the started activity.
        TopazAccountTest.waitForLoginPrepared(wrapper.getTopazAccount());
        wrapper.DoUnityLogin();
        TopazAccountTest.browse(activity, UnaryOperator.identity());
        TopazAccountTest.waitFor(() -> !TopazAccountTest.sent("InternalOnAuthSuccess").isEmpty());
        assertTrue(wrapper.CheckLoginStateFromSDK());
    }

    @Test
    public void disabledPartsOnlyLogAndAnswerPlaceholders() {
        init(false);
        // Only OnInitialize reaches Unity; the disabled account sends no initialized message.
        assertEquals("[TopazObject|OnInitialize|true]", UnityPlayer.messages.toString());
        wrapper.ShowOverlay();
        wrapper.InjectAgateAccessToken("token-1", "user-1");
        wrapper.DoUnityLogin();
        idle();
        assertFalse(wrapper.getTopazHub().CheckIfOverlayIsOpen());
        assertFalse(wrapper.CheckLoginStateFromSDK());
        assertEquals("No Token - AgateAccount is disabled", wrapper.GetLoginTokenFromSDK());
        assertEquals("No Data - AgateAccount is disabled", wrapper.GetUserID());
        assertEquals("No Data - AgateAccount is disabled", wrapper.GetUserInfoJSON());
        // None of the later calls sent a message, and the injected token was not stored.
        assertEquals(1, UnityPlayer.messages.size());
        assertNull(activity.getSharedPreferences("token-agateid", Context.MODE_PRIVATE).getString("token-agateid", null));
    }
}
