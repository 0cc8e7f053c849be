/*
 * Drives the account SDK end to end under Robolectric, calling TopazAccountUnityWrapper as Unity
 * would. Before each test, setUp starts StandInServer, resets the static ConfigurationSettings as
 * a new process would have them, builds a Host activity and registers a browser app. Results are
 * read from three places: the messages in UnityPlayer.messages (filtered by sent), the events Host
 * records as listener, and the stored AuthState and shared preferences. Login runs through browse,
 * which plays the browser's part against the server and returns the result to the host. Init must
 * have prepared the auth intent before browse runs, so init and waitForLoginPrepared wait on a
 * private field for it.
 */
package agate.topaz.account.topazaccountsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import agate.topaz.account.topazaccountsdk.agatelogin.AuthStateManager;
import agate.topaz.account.topazaccountsdk.agatelogin.Configuration;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import standin.SignInStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TopazAccountTest {
    /**
     * Redirect URI passed to every Init in this class.
     */
    private static final String REDIRECT = "topaz.game://callback";

    /** The game's activity; it listens for account events as TopazListener.TokenListener. */
    public static class Host extends Activity implements TopazListener.TokenListener {
        /**
         * Each listener callback appends one string here, in call order. Tests match either whole
         * strings such as "canceled" or prefixes such as "authorized ".
         */
        final List<String> events = new ArrayList<>();
        public void onInitializeAccountListener() { events.add("initialized"); }
        public void onStartLoginListener() { events.add("start"); }
        public void onErrorListener(String error) { events.add("error " + error); }
        public void onCanceledListener() { events.add("canceled"); }
        /**
         * The token string follows "authorized ", so ta2 can compare it with the bar-separated
         * fields sent to Unity.
         */
        public void onAuthorizedAndUserInfoFetched(String resultToken) { events.add("authorized " + resultToken); }
        public void onAuthFailedListener(String error) { events.add("failed " + error); }
        public void onSignOut() { events.add("signout"); }
    }

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Started first, because Init fetches the discovery document from it and browse follows
        // the authorization URL to it.
        StandInServer.start();
        // UnityPlayer.messages is static and outlives each test, so it is emptied here; otherwise
        // sent() would also return earlier tests' messages.
        UnityPlayer.messages.clear();
        // Reset before the activity and wrapper exist, so they see only the settings this test
        // gives.
        newProcess();
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Without this, browse's check that the VIEW intent targets test.browser has no browser to
        // find.
        installBrowser(host);
    }

    // ---- helpers

    /** A new process: nothing set yet. */
    public static void newProcess() {
        // These settings are static on the Companion and survive between tests in one JVM, so each
        // is set back to null.
        ConfigurationSettings.Companion.setMDiscoveryUri(null);
        ConfigurationSettings.Companion.setMRedirectUri(null);
        ConfigurationSettings.Companion.setMGameId(null);
        ConfigurationSettings.Companion.setMScope(null);
        // The login token value goes back to the bare prefix; ta2 checks that a login appends the
        // access token to it.
        ConfigurationSettings.Companion.setTokenValueLogin("Bearer ");
    }

    public static void installBrowser(Activity host) {
        // The device's browser, as AppAuth looks for one (a VIEW activity for http and https).
        PackageInfo browser = new PackageInfo();
        browser.packageName = "test.browser";
        // AppAuth's browser selection reads installed packages with their signatures, so the
        // package is given one.
        browser.signatures = new Signature[] {new Signature("00ff")};
        ComponentName browserActivity = new ComponentName("test.browser", "test.browser.Main");
        // VIEW with BROWSABLE and DEFAULT for both http and https, so the activity answers a
        // generic web VIEW query.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The package, the activity and its filter must all be registered with the shadow package
        // manager for the activity to resolve.
        shadowOf(host.getPackageManager()).installPackage(browser);
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(browserActivity, filter);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds from the first check. The condition is tested before any
        // idling, so one already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The failure lists every Unity message so far, which shows how far the flow got.
            if (System.currentTimeMillis() > end) fail("timed out; Unity got " + UnityPlayer.messages);
            // Running queued main-looper tasks lets callbacks posted from background work reach
            // the wrapper and Unity. The 20 ms sleep gives that background work time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Parameters of the messages Unity got for this method, oldest first. */
    public static List<String> sent(String method) {
        List<String> found = new ArrayList<>();
        // Holds the list's lock while iterating, because messages may be added from worker threads
        // while a test polls.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                // "TopazObject|" is 12 characters; adding the method and one more bar gives the 13
                // + length offset. For example, for InternalOnCanceled (18 characters) the
                // parameter starts at index 31. Because the trailing bar is part of the match, a
                // method name that is a prefix of another does not pick up its messages.
                if (message.startsWith("TopazObject|" + method + "|")) found.add(message.substring(13 + method.length()));
            }
        }
        return found;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class so that fields declared in a superclass are found; the
        // first class declaring the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when the walk passes Object without a match.
        throw new NoSuchFieldException(name);
    }

    /** Unity's Init, then waits until login is prepared. */
    private TopazAccountUnityWrapper init(String environment) throws Exception {
        TopazAccountUnityWrapper wrapper = new TopazAccountUnityWrapper();
        // host is passed both as the Activity and as the TokenListener, so its events list records
        // the account callbacks.
        wrapper.Init(host, host, environment, "game-7", "openid profile", REDIRECT, "Topaz Game");
        // Init returns before discovery finishes, so this waits on the private topazAccount's
        // login preparation.
        waitForLoginPrepared((TopazAccountMain) field(wrapper, "topazAccount"));
        return wrapper;
    }

    /** Waits until the login request and its browser intent are prepared. */
    public static void waitForLoginPrepared(TopazAccountMain account) throws Exception {
        // The AtomicReference is fetched once; the lambda then sees whatever the login module sets
        // in it later. It turns non-null only when the request and its browser intent exist.
        AtomicReference<?> authIntent = (AtomicReference<?>) field(field(account, "agateLogin"), "mAuthIntent");
        waitFor(() -> authIntent.get() != null);
    }

    private AuthState authState() {
        // Reads the AuthState that AuthStateManager holds for this activity's context.
        return new AuthStateManager().getInstance(host).getCurrent(host);
    }

    /**
     * The host's browser step: AppAuth's management activity opens the browser on the authorization
     * request; the "browser" follows it to the stand-in and comes back with its redirect (changed by
     * edit; null: the user closes the browser). The result goes back to the fragment as Android would.
     */
    public static void browse(Activity host, UnaryOperator<String> edit) throws Exception {
        // The login's startActivityForResult may be issued from a background callback, so this
        // waits until the host has recorded it.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent start = shadowOf(host).getNextStartedActivityForResult().intent;
        // Building AppAuth's management activity from the host's intent makes it start the
        // browser. Robolectric records that start instead of running it.
        ActivityController<AuthorizationManagementActivity> browser =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        Intent view = shadowOf(browser.get()).getNextStartedActivity();
        // Confirms that AppAuth chose the browser registered by installBrowser.
        assertEquals("test.browser", view.getPackage());
        if (edit != null) {
            // The browser's part: the authorization URL is fetched directly from StandInServer.
            HttpURLConnection connection = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
            // Redirects are not followed, because the Location header carries the redirect URI
            // with the code, which is what the app would receive.
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            // edit may rewrite the redirect; ta3 replaces code=… with code=never-issued or with
            // error=access_denied.
            String location = edit.apply(connection.getHeaderField("Location"));
            browser.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(host, Uri.parse(location)));
        }
        // Resuming makes the management activity finish. With a response it forwards the result;
        // without one it reports a cancellation, which the null-edit case in ta3 relies on.
        browser.pause().resume();
        // Delivers the management activity's result code and intent to the host, as if returning
        // from startActivityForResult.
        shadowOf(host).receiveResult(start, shadowOf(browser.get()).getResultCode(), shadowOf(browser.get()).getResultIntent());
        // Robolectric lists the browser's own start there too (one instrumentation for all activities).
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
            // drop it
        }
    }

    private TopazAccountUnityWrapper loggedIn(TopazAccountUnityWrapper wrapper) throws Exception {
        wrapper.Login();
        browse(host, UnaryOperator.identity());
        // Success is reported once the code exchange has finished. ta3 shows it is sent even when
        // the user info fetch fails.
        waitFor(() -> !sent("InternalOnAuthSuccess").isEmpty());
        return wrapper;
    }

    private String pref(String file) {
        // The whole preference file as a map string, which is "{}" when the file has no entries.
        return host.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().toString();
    }

    // ---- jobs

    @Test
    public void ta1_initOnFreshInstallPreparesLoginAndAnswersUnity() throws Exception {
        // ta1: Init on a fresh install, with no prior stored state.
        init("DEV");
        assertEquals(List.of("true"), sent("InternalOnInitializedAccount"));
        assertTrue(host.events.contains("initialized"));
        assertNotNull(host.getFragmentManager().findFragmentByTag("TOPAZACCOUNTFRAGMENT"));
        assertNotNull(host.findViewById(R.id.wrapper_fragment));
        // The stand-in's discovery document is in the stored state and the settings are accepted.
        assertEquals("https://accounts-dev.studio.example/authorize",
                authState().getAuthorizationServiceConfiguration().authorizationEndpoint.toString());
        // False here shows that the settings given to Init were recorded as the current ones.
        assertFalse(new Configuration().getInstance(host).hasConfigurationChanged(host));
    }

    @Test
    public void ta2_loginExchangesCodeStoresTokenAndSendsUserInfo() throws Exception {
        // Login right after Init, before discovery has answered, waits until the login is prepared.
        TopazAccountUnityWrapper wrapper = new TopazAccountUnityWrapper();
        wrapper.Init(host, host, "DEV", "game-7", "openid profile", REDIRECT, "Topaz Game");
        loggedIn(wrapper);
        AuthState state = authState();
        assertTrue(state.isAuthorized());
        // The success parameter has five bar-separated fields: access token, expiry, refresh
        // token, ID token and user ID.
        String[] fields = sent("InternalOnAuthSuccess").get(0).split("\\|");
        assertEquals(5, fields.length);
        assertEquals(state.getAccessToken(), fields[0]);
        assertEquals(String.valueOf(state.getAccessTokenExpirationTime()), fields[1]);
        // The expiry is an absolute time in epoch milliseconds, not a lifetime, since it is
        // compared with the current time.
        assertTrue(Long.parseLong(fields[1]) > System.currentTimeMillis());
        assertEquals(state.getRefreshToken(), fields[2]);
        assertEquals(state.getIdToken(), fields[3]);
        assertEquals(SignInStandIn.USER_ID, fields[4]);
        assertEquals(List.of("START LOGIN"), sent("InternalOnStartLogin"));
        // Each preference file stores its value under a key equal to the file name.
        assertEquals("{token-agateid=" + fields[0] + "}", pref("token-agateid"));
        assertEquals("{login-state=true}", pref("login-state"));
        // The token value becomes "Bearer " plus the access token, building on the prefix
        // newProcess sets.
        assertEquals("Bearer " + fields[0], ConfigurationSettings.Companion.getTokenValueLogin());
        assertEquals("Logged in", ShadowToast.getLatestToast().getView()
                .<android.widget.TextView>findViewById(R.id.custom_toast_message).getText().toString());
        // The listener callback may arrive later than the Unity message, so it is awaited
        // separately.
        waitFor(() -> host.events.stream().anyMatch(e -> e.startsWith("authorized ")));
        String listened = host.events.stream().filter(e -> e.startsWith("authorized ")).findFirst().get();
        // The listener gets the same five fields followed by a bar and a JSON user info object,
        // whose sub is checked next.
        assertTrue(listened, listened.startsWith("authorized " + String.join("|", fields) + "|{"));
        assertTrue(listened, listened.contains("\"sub\":\"player-1\""));
    }

    @Test
    public void ta3_cancelRefusedCodeAndErrorRedirectAreReported() throws Exception {
        TopazAccountUnityWrapper wrapper = init("DEV");
        wrapper.Login();
        // A null edit means the browser returns with no response, which AppAuth reports as a
        // cancellation.
        browse(host, null);
        assertEquals(List.of("AUTHORIZATION RESULT CANCELED"), sent("InternalOnCanceled"));
        assertTrue(host.events.contains("canceled"));

        wrapper.Login();
        // A code the server never issued is refused at the token endpoint with invalid_grant.
        // InternalOnAuthFailed reports it with the exception text.
        browse(host, location -> location.replaceFirst("code=[^&]*", "code=never-issued"));
        waitFor(() -> !sent("InternalOnAuthFailed").isEmpty());
        String refused = sent("InternalOnAuthFailed").get(0);
        assertTrue(refused, refused.startsWith("Authorization Code exchange failed : AuthorizationException: "));
        assertTrue(refused, refused.contains("\"error\":\"invalid_grant\""));

        wrapper.Login();
        // An error redirect fails before any exchange; the second failure message reports that no
        // state was retained.
        browse(host, location -> location.replaceFirst("code=[^&]*", "error=access_denied"));
        waitFor(() -> sent("InternalOnAuthFailed").size() == 2);
        assertEquals("No authorization state retained - reauthorization required", sent("InternalOnAuthFailed").get(1));
        // None of the three attempts sent a success message, and the login flag stayed unset.
        assertTrue(sent("InternalOnAuthSuccess").isEmpty());
        assertEquals("{}", pref("login-state"));

        // A login whose user info can't be fetched is still reported, without a user ID.
        SignInStandIn.userInfoUp = false;
        try {
            loggedIn(wrapper);
        } finally {
            SignInStandIn.userInfoUp = true;
        }
        // When user info cannot be fetched, the last field, the user ID, is the text null.
        assertTrue(sent("InternalOnAuthSuccess").get(0), sent("InternalOnAuthSuccess").get(0).endsWith("|null"));
    }

    @Test
    public void ta4_logoutClearsStateTokenLoginAndUserInfo() throws Exception {
        TopazAccountUnityWrapper wrapper = loggedIn(init("DEV"));
        wrapper.Logout();
        // Logout's results are posted to the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("SIGN OUT"), sent("InternalOnLogout"));
        assertTrue(host.events.contains("signout"));
        assertFalse(authState().isAuthorized());
        // Logout clears the authorization but keeps the discovery configuration in the stored
        // state.
        assertNotNull(authState().getAuthorizationServiceConfiguration());
        assertEquals("{}", pref("token-agateid"));
        assertEquals("{}", pref("login-state"));
        assertEquals("{}", pref("user_info"));
        assertEquals("Logged out", ShadowToast.getLatestToast().getView()
                .<android.widget.TextView>findViewById(R.id.custom_toast_message).getText().toString());
    }

    @Test
    public void ta5_gettersBeforeAndAfterLogin() throws Exception {
        TopazAccountUnityWrapper wrapper = init("DEV");
        assertFalse(wrapper.CheckLoginStateFromSDK());
        assertEquals("NO TOKEN", wrapper.GetLoginTokenFromSDK());
        assertNull(wrapper.GetUserID());
        assertEquals("NULL", wrapper.GetUserInfoJSON());

        // The browser's result comes back while the device reports no network: the code is still exchanged.
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The current network info is kept so finally can restore it; setting null makes the
        // device report no active network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        try {
            loggedIn(wrapper);
        } finally {
            network.setActiveNetworkInfo(online);
        }
        assertTrue(wrapper.CheckLoginStateFromSDK());
        assertEquals(authState().getAccessToken(), wrapper.GetLoginTokenFromSDK());
        // The user ID comes from a separate user info fetch, so it is awaited rather than read at
        // once.
        waitFor(() -> SignInStandIn.USER_ID.equals(wrapper.GetUserID()));
        assertTrue(wrapper.GetUserInfoJSON().contains("\"email\":\"player1@example.test\""));
    }

    @Test
    public void ta6_storedLoginIsRefreshedOnTheNextStart() throws Exception {
        loggedIn(init("DEV"));
        String first = authState().getAccessToken();
        String firstRefresh = authState().getRefreshToken();
        // Cleared so that sent() sees only the second start's messages.
        UnityPlayer.messages.clear();
        // The next start of the game: a new process with the same settings.
        ConfigurationSettings.Companion.setMDiscoveryUri(null);
        init("DEV");
        assertEquals(List.of("true"), sent("InternalOnInitializedAccount"));
        // There is no Login call here: the success message comes from Init refreshing the stored
        // tokens.
        waitFor(() -> !sent("InternalOnAuthSuccess").isEmpty());
        String[] fields = sent("InternalOnAuthSuccess").get(0).split("\\|");
        assertNotEquals(first, fields[0]);
        // Both tokens differ, so the refresh returned a new refresh token along with the access
        // token.
        assertNotEquals(firstRefresh, fields[2]);
        assertEquals(authState().getAccessToken(), fields[0]);
        assertEquals("{token-agateid=" + fields[0] + "}", pref("token-agateid"));
        assertEquals(SignInStandIn.USER_ID, fields[4]);
    }

    // ---- rules the jobs rest on

    @Test
    public void changedEnvironmentDropsOldStateAndUnreachableDiscoveryIsAnError() throws Exception {
        init("DEV");
        // Switching to STAG replaces the stored configuration with STAG's discovery result.
        init("STAG");
        assertEquals("https://accounts-stag.studio.example/authorize",
                authState().getAuthorizationServiceConfiguration().authorizationEndpoint.toString());

        TopazAccountUnityWrapper wrapper = new TopazAccountUnityWrapper();
        // An unknown environment name ends in an error. The same string goes to Unity and to
        // onErrorListener, and the stored configuration is left empty.
        wrapper.Init(host, host, "NOT-AN-ENVIRONMENT", "game-7", "openid", REDIRECT, "Topaz Game");
        waitFor(() -> !sent("InternalOnError").isEmpty());
        assertTrue(host.events.contains("error " + sent("InternalOnError").get(0)));
        assertNull(authState().getAuthorizationServiceConfiguration());
    }
}
