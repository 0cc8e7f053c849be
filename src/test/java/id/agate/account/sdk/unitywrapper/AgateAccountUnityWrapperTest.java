package id.agate.account.sdk.unitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import id.agate.account.sdk.AuthActivity;
import id.agate.account.sdk.AuthStateManager;
import id.agate.account.sdk.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthorizationManagementActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SignInStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AgateAccountUnityWrapperTest {
    private static final String LISTENER = "_AgateNativeListener_|";
    private static final String REDIRECT = "id.agate.test:/oauth2redirect";
    private Application app;
    private AgateAccountUnityWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        SignInStandIn.health = "Healthy";
        SignInStandIn.tokenLifetime = 3600;
        Field instance = AuthStateManager.class.getDeclaredField("INSTANCE_REF");
        instance.setAccessible(true);
        ((AtomicReference<WeakReference<?>>) instance.get(null)).set(new WeakReference<>(null));
        AuthActivity.Companion.clearProcess();
        app = RuntimeEnvironment.getApplication();
        installBrowser();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper = new AgateAccountUnityWrapper();
    }

    @Test
    public void initializeThenLoginEndsAuthorizedWithTheStandInsTokensAndAToast() throws Exception {
        assertEquals(0, init("init").getInt("authState"));
        wrapper.login("login", true);
        browse(false);
        JSONObject login = result("login");
        assertEquals(login.toString(), 1, login.getInt("authState"));
        assertEquals("Logged in", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.custom_toast_message)).getText().toString());
        assertNotNull(wrapper.getRefreshToken());
        assertEquals(1, wrapper.getAuthState());
        wrapper.login("again", false);
        assertEquals(4, result("again").getJSONObject("error").getInt("code"));
    }

    // ---- host's part: Unity's answers, the browser, an installed browser ----

    private JSONObject init(String id) throws Exception {
        wrapper.initialize(id, "PROD", "game-client", "openid profile", REDIRECT, "id.agate.test:/loggedout");
        return result(id);
    }

    private static List<String> messages() {
        synchronized (UnityPlayer.messages) {
            return new ArrayList<>(UnityPlayer.messages);
        }
    }

    /** The value Unity got as NativeOnCallback for the identifier, waiting for it. */
    private static JSONObject result(String id) throws Exception {
        String prefix = LISTENER + "NativeOnCallback|";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String m : messages()) {
                if (m.startsWith(prefix)) {
                    JSONObject payload = new JSONObject(m.substring(prefix.length()));
                    if (payload.getString("identifier").equals(id)) {
                        return new JSONObject(payload.getString("value"));
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer for " + id + ": " + messages());
    }

    private Intent nextStarted() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started: " + messages());
    }

    /**
     * Plays the browser: follows the request AppAuth opened to the stand-in (or the user closes it)
     * and hands the redirect to AppAuth's management activity, whose answer starts AuthActivity.
     */
    private void browse(boolean cancel) throws Exception {
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, nextStarted()).create().start().resume();
        Intent browser = shadowOf(app).getNextStartedActivity();
        management.pause().stop();
        if (!cancel) {
            HttpURLConnection connection = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(
                    app, Uri.parse(connection.getHeaderField("Location"))));
        }
        management.restart().resume();
        Robolectric.buildActivity(AuthActivity.class, nextStarted()).create();
    }

    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "test.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "test.browser";
        info.activityInfo.name = "test.browser.Main";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        Intent query = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, info);
    }
}
