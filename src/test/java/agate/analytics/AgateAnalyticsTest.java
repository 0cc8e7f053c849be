/*
 * Drives AgateAnalytics end to end against the AnalyticsStandIn server. Each test initialises the
 * library, records events, sessions or purchases, then checks the JSON batches the server received
 * and the files left in the save folders. setUp points every save path into a fresh temporary
 * folder, clears the static worker threads and init flag by reflection, and marks the network
 * connected, so each test starts as a first launch. tearDown stops the library and waits for its
 * workers. Network state is set through Robolectric's ConnectivityManager shadow, and two tests
 * inspect the JobScheduler and AlarmManager shadows for scheduled retries.
 */
package agate.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agate.analytics.helpers.Settings;
import agate.analytics.helpers.receivers.BootReceiver;
import agate.analytics.helpers.receivers.InternetConnectionReceiver;
import agate.analytics.helpers.services.InternetConnectionService;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.AnalyticsStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AgateAnalyticsTest {
    private static final String ID = "game-1";
    private static final String KEY = "key-1";
    /**
     * Names of the static Thread fields inside AgateAnalytics. setUp nulls each one and tearDown
     * waits for each to end.
     */
    private static final String[] THREADS = {"_eventThread", "_messageThread", "_sessionThread", "_customSessionThread"};

    /**
     * A new folder for each test, so files written by one test never reach the next.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    /** A Wi-Fi-only device: no mobile network info at all. */
    private boolean wifiOnly;

    @Before
    public void setUp() throws Exception {
        // reset and then accept leave the server taking uploads for ID and KEY only. The tests
        // call reset again where they need uploads refused.
        StandInServer.start();
        AnalyticsStandIn.reset();
        AnalyticsStandIn.accept(ID, KEY);
        app = RuntimeEnvironment.getApplication();
        AgateAnalytics.context = app;
        String root = temp.getRoot().getPath();
        // All save paths go into the temp folder and end in "/" because file names are appended to
        // them, as USER_CREDENTIAL_PATH + USER_CREDENTIAL_FILE in the fresh-install test shows.
        Settings.USER_CREDENTIAL_PATH = root + "/user/";
        Settings.DEFAULT_EVENT_FILE_PATH = root + "/buffer/";
        Settings.DEFAULT_SESSION_SAVE_PATH = root + "/session/";
        Settings.DEFAULT_TRANSACTION_SAVE_PATH = root + "/transaction/";
        Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH = root + "/custom_session/";
        // These are statics that outlive a test. Setting IS_RUNNING on and clearing USER_ID undoes
        // what an earlier test's OnDestroy or Init left behind.
        Settings.IS_RUNNING = true;
        Settings.USER_ID = null;
        // With the thread fields nulled and _initialized false, Init acts as on a first launch
        // instead of finding the previous test's workers.
        for (String name : THREADS) {
            ReflectionHelpers.setStaticField(AgateAnalytics.class, name, null);
        }
        ReflectionHelpers.setStaticField(AgateAnalytics.class, "_initialized", false);
        // Every test starts connected; a test that needs the network down calls online(false)
        // itself.
        online(true);
    }

    @After
    public void tearDown() throws Exception {
        // SDK_INT is static and one test lowers it to 22, so it is set back to 35 before anything
        // else.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        // OnDestroy runs only when an event worker exists, that is, when Init started workers
        // during this test.
        if (ReflectionHelpers.getStaticField(AgateAnalytics.class, "_eventThread") != null) {
            AgateAnalytics.OnDestroy();
        }
        for (String name : THREADS) {
            Thread thread = ReflectionHelpers.getStaticField(AgateAnalytics.class, name);
            // a worker interrupted inside an upload sleeps on; wake it until it sees IS_RUNNING off
            for (int i = 0; thread != null && thread.isAlive() && i < 100; i++) {
                // Each worker gets up to 100 interrupt-and-join rounds of 100 ms, about 10 s,
                // before the next one is checked.
                thread.interrupt();
                thread.join(100);
            }
        }

    }

    private void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Mobile and Wi-Fi both get the same connected or disconnected state. With wifiOnly
            // set, the mobile entry is null, as on a device without mobile data.
            shadowOf(cm).setNetworkInfo(type, wifiOnly && type == ConnectivityManager.TYPE_MOBILE ? null : ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, then asserts, so a condition that never
        // holds fails the test instead of hanging it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Init, then waits until the first uploads are done. */
    private void init() throws Exception {
        AgateAnalytics.Init(ID, KEY, app);
        // Init's own upload and the message worker's first one, then the worker sleeps
        Thread worker = ReflectionHelpers.getStaticField(AgateAnalytics.class, "_messageThread");
        // Waiting for the worker to be in TIMED_WAITING, not just for the count, keeps that
        // worker's first upload from landing among the batches the test checks.
        await(() -> AnalyticsStandIn.batches().size() >= 2 && worker.getState() == Thread.State.TIMED_WAITING);
    }

    private static JsonObject lastBatch() {
        List<JsonObject> batches = AnalyticsStandIn.batches();
        // Throws when no batch arrived, which fails the calling test.
        return batches.get(batches.size() - 1);
    }

    private static List<String> files(String dir) {
        String[] names = new File(dir).list();
        // File.list returns null for a folder that does not exist; that counts as empty.
        return names == null ? List.of() : List.of(names);
    }

    /** "group/name:key=value,..." for every event in the batch. */
    private static List<String> events(JsonObject batch) {
        List<String> out = new ArrayList<>();
        for (JsonElement entry : batch.getAsJsonArray("EventMessage")) {
            // Events from every EventMessage entry come out in one flat list, in batch order.
            for (JsonElement e : entry.getAsJsonObject().getAsJsonArray("GameEventBatchData")) {
                JsonObject event = e.getAsJsonObject();
                StringBuilder s = new StringBuilder(event.get("EventGroup").getAsString() + "/" + event.get("EventName").getAsString() + ":");
                for (JsonElement d : event.getAsJsonArray("GameEventData")) {
                    // Pairs are appended with nothing between them; one pair gives, for example,
                    // "combat/kill:weapon=axe".
                    s.append(d.getAsJsonObject().get("Key").getAsString()).append('=').append(d.getAsJsonObject().get("Value").getAsString());
                }
                out.add(s.toString());
            }
        }
        return out;
    }

    private static float time(JsonObject batch, String list, String field) {
        JsonArray entries = batch.getAsJsonArray(list);
        // Reads a float field of the newest entry in the named list, such as SessionTime of the
        // last SessionMessage.
        return entries.get(entries.size() - 1).getAsJsonObject().get(field).getAsFloat();
    }

    @Test
    public void initRefusedKeyRecordsNothingGoodKeyInitializesAndSendsStoredSession() throws Exception {
        // With the key refused, nothing is recorded afterwards: no session or transaction file is
        // written and the server receives nothing.
        AgateAnalytics.Init(ID, "wrong-key", app);
        AgateAnalytics.CreateNewCustomEvent("ignored");
        AgateAnalytics.MakeRegularPurchase("USD", "1");
        assertTrue(files(Settings.DEFAULT_SESSION_SAVE_PATH).isEmpty());
        assertTrue(files(Settings.DEFAULT_TRANSACTION_SAVE_PATH).isEmpty());
        assertTrue(AnalyticsStandIn.batches().isEmpty());

        // credential stored
        AgateAnalytics.Init(ID, KEY, app);
        // A good Init leaves one credential file and one event buffer file. USER_ID is kept so the
        // test can check it survives the next start.
        assertEquals(1, files(Settings.USER_CREDENTIAL_PATH).size());
        assertEquals(1, files(Settings.DEFAULT_EVENT_FILE_PATH).size());
        String userId = Settings.USER_ID;
        // the first run lasted 42 s; its uploads are refused, so its session stays stored
        AnalyticsStandIn.reset();
        // Moving the start back 42 000 ms makes the session that OnDestroy measures about 42 s
        // long.
        AgateAnalytics.StartTimeMills -= 42_000;
        AgateAnalytics.OnDestroy();
        // The session file stays because its upload received no accepting reply.
        assertEquals(1, files(Settings.DEFAULT_SESSION_SAVE_PATH).size());
        assertTrue(AnalyticsStandIn.batches().isEmpty());

        // next start of the game: the stored session is sent along with the new one
        AnalyticsStandIn.accept(ID, KEY);
        // init waits for the first two batches, and every batch must name ID as its AnalyticID.
        init();
        List<Float> times = new ArrayList<>();
        for (JsonObject batch : AnalyticsStandIn.batches()) {
            assertEquals(ID, batch.get("AnalyticID").getAsString());
            for (JsonElement session : batch.getAsJsonArray("SessionMessage")) {
                // a session file the session worker is rewriting at that moment reads as null
                if (session.isJsonObject()) {
                    assertEquals(userId, session.getAsJsonObject().get("UserID").getAsString());
                    times.add(session.getAsJsonObject().get("SessionTime").getAsFloat());
                }
            }
        }
        // A session time within 1 s of 42 shows the first run's stored session was sent; 41.6
        // passes, while 40.9 would not.
        assertTrue(times.toString(), times.stream().anyMatch(t -> Math.abs(t - 42) < 1));
        // The user id is the same after the restart, so it came from the stored credential file.
        assertEquals(userId, Settings.USER_ID);
    }

    @Test
    public void freshInstallStartsWorkersAndOnDestroySendsTheFirstRun() throws Exception {
        // an earlier run stopped between creating the credential file and writing it
        new File(Settings.USER_CREDENTIAL_PATH).mkdirs();
        // An empty credential file is left in place before Init.
        File credential = new File(Settings.USER_CREDENTIAL_PATH + Settings.USER_CREDENTIAL_FILE);
        credential.createNewFile();
        AgateAnalytics.Init(ID, KEY, app);
        // Init still sets a user id and writes the file, so an empty credential file is treated
        // like a missing one.
        assertNotNull(Settings.USER_ID);
        assertTrue(credential.length() > 0);
        AgateAnalytics.CreateNewCustomEvent("kill", "combat");
        AgateAnalytics.CreateNewCustomEvent("quit");
        AgateAnalytics.MakeRegularPurchase("gold", "5");
        AgateAnalytics.OnDestroy();
        List<String> got = new ArrayList<>();
        for (JsonObject batch : AnalyticsStandIn.batches()) {
            got.addAll(events(batch));
            batch.getAsJsonArray("TransactionMessage").forEach(t -> got.add(t.getAsJsonObject().get("CurrencyCode").getAsString()));
        }
        // Events named without a group land in "default-group". Sorting makes the check
        // independent of which batch carried which item.
        assertEquals(List.of("combat/kill:", "default-group/quit:", "gold"), got.stream().sorted().toList());
    }

    @Test
    public void eventsOfEachFormAndCustomSessionArriveWithOnPause() throws Exception {
        init();
        // Four event forms: name, group and parameters; name and parameters; name and group; name
        // only. Each parameter shows as key=value.
        AgateAnalytics.CreateNewCustomEvent("kill", "combat", new String[] {"weapon"}, new Object[] {"axe"});
        AgateAnalytics.CreateNewCustomEvent("jump", new String[] {"height"}, new Object[] {3});
        AgateAnalytics.CreateNewCustomEvent("open", "menu");
        AgateAnalytics.CreateNewCustomEvent("quit");
        AgateAnalytics.StartNewCUstomSession(new String[] {"level"}, new Object[] {7});
        // Starting a custom session writes its file at once; stopping it makes it ready for the
        // OnPause send.
        assertEquals(1, files(Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH).size());
        AgateAnalytics.StopCurrentCustomSession();

        AgateAnalytics.OnPause();
        JsonObject batch = lastBatch();
        // Events keep the order in which they were created.
        assertEquals(List.of("combat/kill:weapon=axe", "default-group/jump:height=3", "menu/open:", "default-group/quit:"), events(batch));
        JsonObject custom = batch.getAsJsonArray("CustomSessionMessage").get(0).getAsJsonObject();
        assertEquals("level", custom.getAsJsonArray("CustomSessionData").get(0).getAsJsonObject().get("Key").getAsString());
        // The custom session carries the current Settings.SESSION_ID.
        assertEquals(Settings.SESSION_ID, custom.get("SessionID").getAsString());

        // sent files are gone: no custom session left, the event files hold no events
        assertTrue(files(Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH).isEmpty());
        AgateAnalytics.SendDataToServer();
        // The second send finds the files from the first one deleted, so it carries no events and
        // no custom sessions.
        assertTrue(events(lastBatch()).isEmpty());
        assertEquals(0, lastBatch().getAsJsonArray("CustomSessionMessage").size());

        // events made just before a send arrive in it
        AgateAnalytics.CreateNewCustomEvent("open", "shop");
        AgateAnalytics.CreateNewCustomEvent("close", "shop");
        AgateAnalytics.SendDataToServer();
        // Events created just before a send are in that send, in creation order.
        assertEquals(List.of("shop/open:", "shop/close:"), events(lastBatch()));
    }

    @Test
    public void purchasesOfEachFormSentAndDeletedOnlyOnReply() throws Exception {
        init();
        AgateAnalytics.MakePremiumPurchase("USD", "4.99", "gplay");
        AgateAnalytics.MakePremiumPurchase("USD", "9.5", "gplay", new String[] {"sword", "shield"}, new String[] {"1", "2"});
        AgateAnalytics.MakeRegularPurchase("gold", "100");
        AgateAnalytics.MakeRegularPurchase("gold", "50", new String[] {"potion"}, new String[] {"3"});
        // Each of the four purchase forms writes one transaction file.
        assertEquals(4, files(Settings.DEFAULT_TRANSACTION_SAVE_PATH).size());

        // the server refuses: nothing arrives and nothing is deleted
        AnalyticsStandIn.reset();
        // While uploads are refused, the send posts nothing and all four files stay.
        AgateAnalytics.SendDataToServer();
        assertTrue(AnalyticsStandIn.batches().isEmpty());
        assertEquals(4, files(Settings.DEFAULT_TRANSACTION_SAVE_PATH).size());

        AnalyticsStandIn.accept(ID, KEY);
        AgateAnalytics.SendDataToServer();
        List<String> got = new ArrayList<>();
        for (JsonElement t : lastBatch().getAsJsonArray("TransactionMessage")) {
            JsonObject o = t.getAsJsonObject();
            // Only premium purchases carry PaymentChannel; regular ones print "-" in its place.
            StringBuilder s = new StringBuilder(o.get("CurrencyCode").getAsString() + " " + o.get("TransactionValue").getAsDouble()
                    + " " + (o.has("PaymentChannel") ? o.get("PaymentChannel").getAsString() : "-"));
            List<String> items = new ArrayList<>();
            for (JsonElement item : o.getAsJsonArray("ItemsBought")) {
                // Items print as quantity then name, pairing names and quantities by position, so
                // "sword" with "1" gives "1sword".
                items.add(item.getAsJsonObject().get("ItemQty").getAsInt() + item.getAsJsonObject().get("ItemName").getAsString());
            }
            items.sort(null);
            items.forEach(i -> s.append(" ").append(i));
            got.add(s.toString());
        }
        got.sort(null);
        // TransactionValue is read as a double, so "100" becomes 100.0 while "4.99" stays 4.99.
        // Sorting both the items and the transactions removes any dependence on order.
        assertEquals(List.of("USD 4.99 gplay", "USD 9.5 gplay 1sword 2shield", "gold 100.0 -", "gold 50.0 - 3potion"), got);
        // An accepted reply deletes every sent transaction file.
        assertTrue(files(Settings.DEFAULT_TRANSACTION_SAVE_PATH).isEmpty());

        // the event folder is gone (its cache was cleared), so reading fails: nothing is posted or deleted
        AgateAnalytics.MakeRegularPurchase("gold", "7");
        for (String name : files(Settings.DEFAULT_EVENT_FILE_PATH)) {
            new File(Settings.DEFAULT_EVENT_FILE_PATH, name).delete();
        }
        new File(Settings.DEFAULT_EVENT_FILE_PATH).delete();
        int sent = AnalyticsStandIn.batches().size();
        AgateAnalytics.SendDataToServer();
        // The count of batches is unchanged and the new transaction file remains.
        assertEquals(sent, AnalyticsStandIn.batches().size());
        assertEquals(1, files(Settings.DEFAULT_TRANSACTION_SAVE_PATH).size());
        // The folder is recreated for the rest of the test and its teardown.
        new File(Settings.DEFAULT_EVENT_FILE_PATH).mkdirs();
    }

    @Test
    public void pausedTimeLeftOutOfSessionTime() throws Exception {
        init();
        // the activity's first resume follows Init with no pause before it
        AgateAnalytics.OnResume();
        AgateAnalytics.StartNewCUstomSession(new String[] {"level"}, new Object[] {1});
        // The start is moved back 100 s, so the first OnPause reports a session of about 100 s,
        // within a 1 s tolerance.
        AgateAnalytics.StartTimeMills = System.currentTimeMillis() - 100_000;

        AgateAnalytics.OnPause();
        assertEquals(100, time(lastBatch(), "SessionMessage", "SessionTime"), 1);
        // the custom session still runs: the send leaves it running and keeps it for later
        assertEquals(0, lastBatch().getAsJsonArray("CustomSessionMessage").size());

        // the pause began 40 s ago
        ReflectionHelpers.setStaticField(AgateAnalytics.class, "PauseStartMills", System.currentTimeMillis() - 40_000);
        // The 40 s pause is left out: about 100 s have passed since the start, minus 40 s paused,
        // gives the 60 s checked next.
        AgateAnalytics.OnResume();
        AgateAnalytics.OnPause();
        assertEquals(60, time(lastBatch(), "SessionMessage", "SessionTime"), 1);
        AgateAnalytics.StopCurrentCustomSession();
        AgateAnalytics.SendDataToServer();
        // Once stopped and sent, the custom session also reports 60 s, the same figure as the
        // session.
        assertEquals(60, time(lastBatch(), "CustomSessionMessage", "CustomSessionTime"), 1);
    }

    @Test
    public void offlineOnDestroySchedulesJobThatSendsStoredData() throws Exception {
        // The device here is Wi-Fi only and has no mobile network info.
        wifiOnly = true;
        init();
        AgateAnalytics.CreateNewCustomEvent("quit", "end");
        int sent = AnalyticsStandIn.batches().size();
        online(false);
        AgateAnalytics.OnDestroy();
        // Going offline before OnDestroy means the server receives nothing new.
        assertEquals(sent, AnalyticsStandIn.batches().size());

        // Job 100 must be pending for InternetConnectionService on any network type and kept
        // across reboots.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(100);
        assertNotNull(job);
        assertEquals(InternetConnectionService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isPersisted());

        InternetConnectionService service = Robolectric.setupService(InternetConnectionService.class);
        // Offline, onStartJob returns false and sends nothing. Online, it sends before returning
        // false again, and the last batch holds the event recorded before OnDestroy.
        assertFalse(service.onStartJob(null));
        online(true);
        // the send is done when onStartJob returns, so the job is finished
        assertFalse(service.onStartJob(null));
        assertEquals(List.of("end/quit:"), events(lastBatch()));
    }

    @Test
    public void belowApi23AlarmFromOnDestroyAndBootReceiverThenReceiverSends() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        wifiOnly = true;
        init();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // At the default SDK level, a boot broadcast schedules no alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // SDK_INT 22 takes the path for releases before API 23; tearDown sets it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        AgateAnalytics.MakeRegularPurchase("gold", "5");
        online(false);
        AgateAnalytics.OnDestroy();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After an offline OnDestroy and a boot broadcast, exactly one alarm exists. It repeats
        // every fifteen minutes and its PendingIntent targets InternetConnectionReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(InternetConnectionReceiver.class.getName(), fired.getComponent().getClassName());

        int sent = AnalyticsStandIn.batches().size();
        new InternetConnectionReceiver().onReceive(app, fired);
        // Fired while offline, the receiver sends nothing and the alarm stays.
        assertEquals(sent, AnalyticsStandIn.batches().size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        online(true);
        new InternetConnectionReceiver().onReceive(app, fired);
        // Once online, the receiver sends the stored purchase, cancels the alarm and deletes the
        // transaction file.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("gold", lastBatch().getAsJsonArray("TransactionMessage").get(0).getAsJsonObject().get("CurrencyCode").getAsString());
        assertTrue(files(Settings.DEFAULT_TRANSACTION_SAVE_PATH).isEmpty());
    }
}
