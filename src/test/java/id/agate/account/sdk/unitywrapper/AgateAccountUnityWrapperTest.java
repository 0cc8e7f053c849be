/*
 * Robolectric tests drive AgateAccountUnityWrapper the way Unity would. Each asynchronous call
 * carries an identifier, and its answer arrives as a NativeOnCallback message in
 * UnityPlayer.messages; result waits for that message while idling the main looper. StandInServer
 * and SignInStandIn answer sign-in, token, health and end-session requests. browse plays the
 * browser: it follows the request AppAuth opened and feeds the redirect back through
 * AuthorizationManagementActivity to AuthActivity. setUp clears shared state between tests:
 * recorded messages, server health and token lifetime, the AuthStateManager instance reference,
 * any pending AuthActivity process and the current activity. The helpers login, signIn and init
 * keep the order the wrapper needs: initialize before login, and login before token calls.
 */
package id.agate.account.sdk.unitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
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

import id.agate.account.sdk.AccountException;
import id.agate.account.sdk.AgateAccountApi;
import id.agate.account.sdk.AgateAccountClient;
import id.agate.account.sdk.AgateAuthConfigBuilder;
import id.agate.account.sdk.AuthActivity;
import id.agate.account.sdk.AuthConfig;
import id.agate.account.sdk.AuthProcess;
import id.agate.account.sdk.AuthStateManager;
import id.agate.account.sdk.EndSessionProcess;
import id.agate.account.sdk.R;
import id.agate.account.sdk.callback.AuthStateCallback;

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
    /**
     * Every message to Unity starts with this prefix, followed by the event name and its payload
     * separated by '|'.
     */
    private static final String LISTENER = "_AgateNativeListener_|";
    /**
     * Used both by init and by config(), so the wrapper and the directly built AuthConfig share
     * one redirect URI.
     */
    private static final String REDIRECT = "id.agate.test:/oauth2redirect";
    private Application app;
    private AgateAccountUnityWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The list is locked here and in messages() because answers can be appended while the test
        // is reading.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // Restores the server behaviour that serverStatus… and userInfo… change, so each test
        // starts healthy with hour-long tokens.
        SignInStandIn.health = "Healthy";
        SignInStandIn.tokenLifetime = 3600;
        Field instance = AuthStateManager.class.getDeclaredField("INSTANCE_REF");
        instance.setAccessible(true);
        ((AtomicReference<WeakReference<?>>) instance.get(null)).set(new WeakReference<>(null));
        // Drops any auth process left by an earlier test, which would otherwise make the next
        // authorize look like a second concurrent one.
        AuthActivity.Companion.clearProcess();
        app = RuntimeEnvironment.getApplication();
        // AppAuth needs a resolvable browser to open its requests in.
        installBrowser();
        // The activity Unity would expose; the end-session test passes it to EndSessionProcess as
        // its host.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper = new AgateAccountUnityWrapper();
    }

    @Test
    public void initializeThenLoginEndsAuthorizedWithTheStandInsTokensAndAToast() throws Exception {
        // State 0 right after initialize means not yet authorized.
        assertEquals(0, init("init").getInt("authState"));
        wrapper.login("login", true);
        browse(false);
        // FLAG_NO_CREATE returns only an existing PendingIntent for AuthActivity with RC_AUTH, so
        // this checks that login created one with UPDATE_CURRENT and MUTABLE flags.
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE, shadowOf(PendingIntent.getActivity(app,
                AuthProcess.RC_AUTH, new Intent(app, AuthActivity.class), PendingIntent.FLAG_NO_CREATE)).getFlags());
        JSONObject login = result("login");
        // The whole answer is the failure message, so an error payload shows up in the report.
        assertEquals(login.toString(), 1, login.getInt("authState"));
        assertTrue(messages().containsAll(List.of(LISTENER + "NativeOnAuthStateChanged|1", LISTENER + "NativeOnAuthorized|1")));
        // The toast uses a custom layout, so its text is read from custom_toast_message.
        assertEquals("Logged in", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.custom_toast_message)).getText().toString());
        wrapper.getAccessToken("token", false);
        JSONObject token = result("token").getJSONObject("accessToken");
        assertEquals(SignInStandIn.USER_ID, token.getString("subject"));
        assertEquals("https://accounts.sample.example", token.getString("issuer"));
        assertEquals("[\"openid\",\"profile\"]", token.getJSONArray("scopes").toString());
        assertNotNull(wrapper.getRefreshToken());
        assertEquals(1, wrapper.getAuthState());
        // Logging in while already authorized is answered with error code 4 instead of a new flow.
        wrapper.login("again", false);
        assertEquals(4, result("again").getJSONObject("error").getInt("code"));
    }

    @Test
    public void badConfigurationFieldsComeBackAsConfigNotValidNamingThem() throws Exception {
        // clientId and redirect URI are empty and the scopes lack openid; error code 3 names all
        // three fields in one sorted JSON array.
        wrapper.initialize("fields", "PROD", "", "profile", "", null);
        JSONObject error = result("fields").getJSONObject("error");
        assertEquals(3, error.getInt("code"));
        assertEquals("[\"clientId\",\"openid\",\"redirectUri\"]", error.getString("error"));
        wrapper.initialize("env", "MOON", "game-client", "openid", REDIRECT, null);
        assertEquals("[\"environment\"]", result("env").getJSONObject("error").getString("error"));
        // The failed initialize calls leave the wrapper uninitialized, so login is refused.
        wrapper.login("early", false);
        assertEquals("Current SDK is not initialized", result("early").getJSONObject("error").getString("message"));
        AtomicReference<AccountException> failed = new AtomicReference<>();
        // A ContextWrapper around null is the failing context here; the callback receives an
        // exception with code 0.
        new AgateAccountApi().initialize(new ContextWrapper(null), config(), (state, e) -> failed.set(e));
        assertEquals(0, failed.get().getCode());
    }

    @Test
    public void authorizeWhileOneRunsIsRefusedAndACancelComesBack() throws Exception {
        init("init");
        wrapper.authorize("first");
        // The first authorize is still waiting for the browser, so this one is refused with code
        // 1000.
        wrapper.authorize("second");
        assertEquals(1000, result("second").getJSONObject("error").getInt("code"));
        // Closing the browser without a redirect cancels the first flow, which answers with 1001
        // and leaves the state unauthorized.
        browse(true);
        assertEquals(1001, result("first").getJSONObject("error").getInt("code"));
        assertEquals(0, wrapper.getAuthState());
    }

    @Test
    public void refreshAuthGetsNewTokensAndRaisesAuthRefreshed() throws Exception {
        login();
        String refreshToken = wrapper.getRefreshToken();
        wrapper.refreshAuth("refresh");
        assertEquals(1, result("refresh").getInt("authState"));
        // A refresh is expected to hand out a different refresh token.
        assertNotEquals(refreshToken, wrapper.getRefreshToken());
        assertTrue(messages().contains(LISTENER + "NativeOnAuthRefreshed|1"));
    }

    @Test
    public void logoutClearsLocallyWithAToast() throws Exception {
        login();
        // Count before logout, used to prove that a local logout never reaches the end-session
        // endpoint.
        int endedSessions = SignInStandIn.endedSessions.size();
        wrapper.logout("out", false, true);
        assertEquals(0, result("out").getInt("authState"));
        assertEquals("Logged out", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.custom_toast_message)).getText().toString());
        assertTrue(messages().contains(LISTENER + "NativeOnAuthCleared|0"));
        assertNull(wrapper.getRefreshToken());
        assertEquals(endedSessions, SignInStandIn.endedSessions.size());
        // Already logged out, so a second logout gets error code 5.
        wrapper.logout("again", false, false);
        assertEquals(5, result("again").getJSONObject("error").getInt("code"));
    }

    @Test
    public void logoutFromTheBrowserEndsTheSessionAtTheStandIn() throws Exception {
        login();
        wrapper.getIdToken("id", false);
        // Saved to compare with the token the server records when the session ends.
        String idToken = result("id").getJSONObject("idToken").getString("id_token");
        wrapper.logout("end", true, false);
        // Here the browser follows the end-session request instead of a sign-in.
        browse(false);
        assertEquals(0, result("end").getInt("authState"));
        assertEquals(idToken, SignInStandIn.endedSessions.get(SignInStandIn.endedSessions.size() - 1));
        assertEquals(0, wrapper.getAuthState());
    }

    @Test
    public void endSessionHostRecreatedByAConfigurationChangeOpensTheBrowserOnce() throws Exception {
        login();
        AgateAccountClient client = client();
        AuthStateCallback callback = (state, e) -> { };
        // Hands the end-session process to AuthActivity directly; the intent it starts becomes the
        // host activity built on the next line.
        AuthActivity.Companion.endSessionByActivityResult(new EndSessionProcess(UnityPlayer.currentActivity,
                client.getAuthConfig(), client.getAuthStateManager(), client.getTokenService()), callback);
        // setup runs the host through create, start and resume, which is when it launches
        // AppAuth's management activity.
        ActivityController<AuthActivity> host = Robolectric.buildActivity(AuthActivity.class, nextStarted()).setup();
        assertEquals(AuthorizationManagementActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Simulates a configuration change; the recreated host must not start a second browser
        // flow, so nothing else is started after idling.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void synchronousCallsBeforeAndAfterLogin() throws Exception {
        // Clears any stored state before init, so the wrapper starts unauthorized whatever an
        // earlier test persisted.
        assertFalse(AuthStateManager.Companion.getInstance(app, config()).clearState().isAuthorized());
        init("init");
        assertEquals(0, wrapper.getAuthState());
        assertNull(wrapper.getScopes());
        assertNull(wrapper.getRefreshToken());
        // Asking for tokens while unauthorized returns null and also raises NativeOnError with
        // code 6.
        assertTrue(messages().contains(LISTENER + "NativeOnError|{\"code\":6,\"error\":\"\",\"message\":\"Needs to be authorized first\"}"));
        signIn();
        assertEquals("openid profile", wrapper.getScopes());
        assertNotNull(wrapper.getRefreshToken());
        assertEquals(0, wrapper.clearAuth());
        assertEquals(0, wrapper.getAuthState());
        assertTrue(messages().contains(LISTENER + "NativeOnAuthCleared|0"));
    }

    @Test
    public void serverStatusHealthyDegradedUnreachableAndBroken() throws Exception {
        init("init");
        String[] answers = {"Healthy", "Degraded", null, SignInStandIn.BROKEN};
        String[] expected = {"{\"serverStatus\":2}", "{\"serverStatus\":1}",
                "{\"serverStatus\":0,\"error\":{\"code\":1,", "{\"serverStatus\":0,\"error\":{\"code\":0,"};
        for (int i = 0; i < answers.length; i++) {
            SignInStandIn.health = answers[i];
            wrapper.checkServerStatus("status" + i);
            assertTrue(result("status" + i).toString(), result("status" + i).toString().startsWith(expected[i]));
        }
        // A degraded server is not healthy, so login is refused before any browser opens.
        SignInStandIn.health = "Degraded";
        wrapper.login("login", false);
        assertEquals("Server error: Server status is not healthy",
                result("login").getJSONObject("error").getString("message"));
    }

    @Test
    public void userInfoFromTheStandInThenTheCacheAndTokensPlainOrFresh() throws Exception {
        // Shorter lifetime for the tokens issued during this test.
        SignInStandIn.tokenLifetime = 30;
        login();
        wrapper.getUserInfo("info", false);
        assertEquals(SignInStandIn.USER_ID, result("info").getJSONObject("userInfo").getString("subject"));
        wrapper.getUserInfo("cached", false);
        // The second call must be answered under its own identifier; the value is then read from
        // that answer.
        assertTrue(messages().toString().contains("\"identifier\":\"cached\""));
        assertEquals("player1", result("cached").getJSONObject("userInfo").getString("preferred_username"));
        wrapper.getAccessToken("plain", false);
        String accessToken = result("plain").getJSONObject("accessToken").getString("access_token");
        // Passing true asks for a refreshed token, so the access token differs and
        // NativeOnAuthRefreshed is raised with payload 2.
        wrapper.getAccessToken("fresh", true);
        assertNotEquals(accessToken, result("fresh").getJSONObject("accessToken").getString("access_token"));
        assertTrue(messages().contains(LISTENER + "NativeOnAuthRefreshed|2"));
        wrapper.getIdToken("id", true);
        assertEquals(SignInStandIn.USER_ID, result("id").getJSONObject("idToken").getString("subject"));
    }

    @Test
    public void disposeThenEveryCallAnswersIsDisposed() throws Exception {
        init("init");
        wrapper.dispose("dispose");
        // The dispose call's own answer carries no error.
        assertFalse(result("dispose").has("error"));
        assertTrue(wrapper.isDisposed());
        // After dispose, both an async login and a second dispose answer with the disposed
        // message.
        wrapper.login("login", false);
        wrapper.dispose("again");
        for (String id : new String[] {"login", "again"}) {
            assertEquals("Current SDK has been disposed", result(id).getJSONObject("error").getString("message"));
        }
        assertEquals(0, wrapper.getAuthState());
        // The last message sent is a NativeOnError with code 10.
        assertTrue(messages().get(messages().size() - 1).startsWith(LISTENER + "NativeOnError|{\"code\":10,"));
        AgateAccountUnityWrapper other = new AgateAccountUnityWrapper();
        other.initialize("other", "PROD", "game-client", "openid", REDIRECT, null);
        // Waits for initialize to answer before disposing, so the synchronous dispose() acts on an
        // initialized wrapper.
        result("other");
        other.dispose();
        assertTrue(other.isDisposed());
    }

    // ---- host's part: Unity's answers, the browser, an installed browser ----

    private void login() throws Exception {
        init("init");
        signIn();
    }

    private void signIn() throws Exception {
        wrapper.login("login", false);
        browse(false);
        assertFalse(result("login").has("error"));
    }

    private AuthConfig config() {
        return new AgateAuthConfigBuilder().setEnvironment("PROD").setClientId("game-client").setScopes("openid profile")
                .setRedirectUri(Uri.parse(REDIRECT)).setEndSessionRedirectUri(Uri.parse("id.agate.test:/loggedout")).build(app);
    }

    /**
     * The API object is a private field, so it is read by reflection to reach the client and its
     * services.
     */
    private AgateAccountClient client() throws Exception {
        Field api = AgateAccountUnityWrapper.class.getDeclaredField("agateAccountApi");
        api.setAccessible(true);
        return ((AgateAccountApi) api.get(wrapper)).getAgateAccountClient();
    }

    private JSONObject init(String id) throws Exception {
        wrapper.initialize(id, "PROD", "game-client", "openid profile", REDIRECT, "id.agate.test:/loggedout");
        return result(id);
    }

    private static List<String> messages() {
        synchronized (UnityPlayer.messages) {
            // Returns a copy taken under the lock, so callers can iterate while answers keep
            // arriving.
            return new ArrayList<>(UnityPlayer.messages);
        }
    }

    /** The value Unity got as NativeOnCallback for the identifier, waiting for it. */
    private static JSONObject result(String id) throws Exception {
        // Polls up to 500 rounds of 20 ms (about 10 s), idling the main looper each round so
        // posted callbacks run. It returns the first answer with a matching identifier, so reusing
        // an identifier within a test would return the earlier answer.
        String prefix = LISTENER + "NativeOnCallback|";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String m : messages()) {
                if (m.startsWith(prefix)) {
                    JSONObject payload = new JSONObject(m.substring(prefix.length()));
                    if (payload.getString("identifier").equals(id)) {
                        // The payload's value is itself a JSON string, so it is parsed a second
                        // time.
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
            // Taking the intent removes it from the queue, so each started activity is returned
            // once.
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
        // Paused and stopped as it would be while the browser is in front.
        management.pause().stop();
        if (!cancel) {
            HttpURLConnection connection = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
            // Redirects are not followed, so the server's 302 Location, the app redirect URI with
            // the result, can be handed back as a browser would.
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(
                    app, Uri.parse(connection.getHeaderField("Location"))));
        }
        // On resume the activity forwards the redirect, or, with none delivered, treats the flow
        // as closed by the user, which is what browse(true) relies on.
        management.restart().resume();
        // Creating AuthActivity from the intent the management activity started delivers the
        // result to the wrapper.
        Robolectric.buildActivity(AuthActivity.class, nextStarted()).create();
    }

    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "test.browser";
        // The browser package gets a signature, because browser selection may read package
        // signatures.
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "test.browser";
        info.activityInfo.name = "test.browser.Main";
        // The filter declares http and https for VIEW with BROWSABLE, so the package matches as a
        // full browser.
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        Intent query = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, info);
    }
}
