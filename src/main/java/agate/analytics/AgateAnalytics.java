/*
 * Static Android analytics client that records gameplay events, purchases and sessions on disk and
 * sends them in batches to a server. Init posts the game id and key to a validation endpoint; a
 * non-null reply builds the shared managers, starts four background runnables and sends a first
 * batch. Events go into the shared event pool, each purchase is written to its own JSON file in
 * the transaction directory, and custom sessions go through the custom session manager.
 * SendDataToServer gathers the saved files into one AnalyticsMessage holding a single
 * BatchMessage, posts it as JSON and deletes the files it sent only when a reply arrives. OnPause
 * and OnDestroy save active play time in seconds and send; if OnDestroy finds no mobile or Wi-Fi
 * connection, it schedules a job or a repeating alarm instead.
 */
package agate.analytics;

import agate.analytics.helpers.ArrayToHashMapConverter;
import agate.analytics.helpers.CredentialManager;
import agate.analytics.helpers.CustomSessionManager;
import agate.analytics.helpers.EventPool;
import agate.analytics.helpers.FileSystemHelper;
import agate.analytics.helpers.HttpRequest;
import agate.analytics.helpers.SessionManager;
import agate.analytics.helpers.Settings;
import agate.analytics.helpers.UserPurchaseManager;
import agate.analytics.helpers.receivers.InternetConnectionReceiver;
import agate.analytics.helpers.services.InternetConnectionService;
import agate.analytics.messages.AnalyticsMessage;
import agate.analytics.messages.BatchMessage;
import agate.analytics.messages.CustomSessionMessage;
import agate.analytics.messages.EventEntryMessage;
import agate.analytics.messages.SessionMessage;
import agate.analytics.messages.TransactionMessage;
import agate.analytics.messages.ValidateGameKeyMessage;
import agate.analytics.messages.data.EventData;
import agate.analytics.runnables.SendMessage;
import agate.analytics.runnables.UpdateCustomSession;
import agate.analytics.runnables.UpdateEvent;
import agate.analytics.runnables.UpdateSession;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * All members are static, so every caller shares one analytics state; the Activity superclass is
 * not used by any method here.
 */
public class AgateAnalytics extends Activity
{
    /**
     * Check initialize state
     */
    private static boolean _initialized;
    /**
     * Check whether or not - initializtion occur
     */
    private static boolean _initProcess;
    /**
     * Save StartTime that system running, check the time flows
     */
    public static long StartTimeMills;
    /**
     * Total milliseconds spent between OnPause and the next OnResume; Init resets it to zero.
     */
    public static long PausedTimeMills;
    /**
     * Stamp taken by OnPause; zero means no pause is waiting to be added by OnResume.
     */
    private static long PauseStartMills;
    /**
     * CONTEXT FOR APPLICATION UTILIZING AGATE ANALYTICS SYSTEM
     */
    public static Context context;

    /**
     * Session Manager
     */
    public static SessionManager SessionManager;

    /**
     * Saved and then replaced with a fresh instance on every send by IterateFiles, so references to
     * an older pool go stale.
     */
    public static EventPool EventPool;
    private static CredentialManager _credentialManager;
    private static ArrayToHashMapConverter arrayToHashMapConverter;
    public static CustomSessionManager CustomSession;

    /**
     * The batch that IterateFiles rebuilds before each send and that SendDataToServer serializes.
     */
    private static AnalyticsMessage _message;
    /**
     * These four threads are created in OnValidateCompleted and interrupted in OnDestroy.
     */
    private static Thread _eventThread;
    private static Thread _messageThread;
    private static Thread _sessionThread;
    private static Thread _customSessionThread;
    /**
     * Each job is scheduled with this same id, so JobScheduler replaces any pending job that has
     * it instead of adding another.
     */
    private static int jobId = 100;

    /**
     * Called when apllication is callded for on pause event
     */
    public static void OnPause() {

        try
        {
            // Before validation succeeds the managers are null, so nothing can be saved.
            if (!_initialized)
                return;

            // Custom session time and the event pool are saved before the send, so that
            // IterateFiles reads the latest state from disk.
            CustomSession.UpdateCustomSessoinPersistence((System.currentTimeMillis() - StartTimeMills - PausedTimeMills) / 1000);

            EventPool.SaveEventPool();
            SessionManager.UpdateSessionPersistence((System.currentTimeMillis() - StartTimeMills - PausedTimeMills) / 1000);
            // The stamp is taken before sending, so time spent blocked in the send is counted as
            // paused when OnResume runs.
            PauseStartMills = System.currentTimeMillis();

            try
            {
                // SendDataToServer waits for the HTTP reply, so the caller blocks until the post
                // finishes.
                SendDataToServer();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException e) {

            // A failed save skips the stamp and the send, so the next OnResume adds no paused
            // time.
            e.printStackTrace();
        }
    }

    /**
     * Adds the time since the OnPause stamp, if any, to the paused total, then clears the stamp.
     * For example, a stamp of 50000 and a resume at 55000 adds 5000.
     */
    public static void OnResume() {
        // Without an OnPause stamp (the first resume after Init) nothing was paused.
        if (PauseStartMills != 0)
            PausedTimeMills += (System.currentTimeMillis() - PauseStartMills);
        // Clearing the stamp keeps a second OnResume with no OnPause in between from adding the
        // same span twice.
        PauseStartMills = 0;
    }

    /**
     * Called when the application is closing.
     */
    public static void OnDestroy() {

        try
        {
            if (!_initialized)
                return;

            // OnValidateCompleted sets this back to true when it restarts the threads after a
            // later Init.
            Settings.IS_RUNNING = false;
            // These threads exist whenever _initialized is true, because OnValidateCompleted
            // starts them before the first send.
            _eventThread.interrupt();
            _messageThread.interrupt();
            _sessionThread.interrupt();
            _customSessionThread.interrupt();
            // Persisted after the interrupts, using the same active time formula as OnPause.
            CustomSession.UpdateCustomSessoinPersistence((System.currentTimeMillis() - StartTimeMills - PausedTimeMills) / 1000);
            EventPool.SaveEventPool();
            SessionManager.UpdateSessionPersistence((System.currentTimeMillis() - StartTimeMills - PausedTimeMills) / 1000);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Counts as online when either mobile or Wi-Fi reports CONNECTED; only the mobile
            // entry is checked for null first.
            if((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
                    || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()== NetworkInfo.State.CONNECTED) {
                try
                {
                    // When online, the batch is posted at once and nothing is scheduled.
                    SendDataToServer();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else {
                // From API 23 the offline send is handed to JobScheduler; older versions fall back
                // to an AlarmManager broadcast.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ComponentName componentName = new ComponentName(context, InternetConnectionService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
                    // NETWORK_TYPE_ANY makes the job wait until some network is available, and
                    // setPersisted keeps it across a device reboot.
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setPersisted(true);

                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // requireNonNull throws NullPointerException when the service is missing, and
                    // the IOException handler below does not catch it.
                    Objects.requireNonNull(jobScheduler).schedule(builder.build());
                } else {
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    if(alarmManager != null) {
                        Intent intent = new Intent(context, InternetConnectionReceiver.class);
                        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so setting the
                        // alarm again replaces the earlier one instead of adding a second.
                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Fires about two seconds from now and then roughly every fifteen minutes,
                        // waking the device, until the alarm is cancelled.
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + 2000,
                                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                                alarmIntent);
                    }
                }
            }

            // Clearing both flags lets a later Init validate again and restart the threads.
            _initProcess = false;
            _initialized = false;
        }
        catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Initialize components when process is started
     * @param gameId - analytic id of the game
     * @param gameKey - client secret key of the game
     * @throws IOException
     */
    public static void Init(String gameId, String gameKey, Context given) throws IOException {

        // While already initialized, a repeated Init is ignored, even with a different id or key.
        if (_initialized)
            return;

        context = given;

        // The play-time clock starts here, before validation, so active time includes the
        // validation round trip.
        StartTimeMills = System.currentTimeMillis();
        PausedTimeMills = 0;
        PauseStartMills = 0;
        // Set before validation so that the send inside OnValidateCompleted includes session
        // files.
        _initProcess = true;
        Settings.GAME_ID = gameId;
        Settings.GAME_KEY = gameKey;

        // Persistent data is kept under the app's private files directory.
        Settings.PERSISTENT_PATH_FILE = context.getFilesDir().getAbsolutePath();


        //make message
        ValidateGameKeyMessage message = new ValidateGameKeyMessage();
        message.setAnalyticID(gameId);
        message.setClientSecretKey(gameKey);

        try
        {
            String uri = Settings.SERVER_URL + Settings.SERVER_VALIDATE_GAME_KEY;

            // get() waits for the request result, so Init blocks until the validation reply
            // arrives; OnValidateCompleted treats a null result as failure.
            OnValidateCompleted(new HttpRequest().execute(uri, new Gson().toJson(message)).get());
        }
        catch (InterruptedException e) {

            e.printStackTrace();
        }
        catch (ExecutionException e) {

            e.printStackTrace();
        }
    }

    /**
     * The converter pairs the key and value arrays into a map, and each value is stored through
     * toString(); because HashMap order is unspecified, the entries may not keep the array order.
     */
    public static void CreateNewCustomEvent(String eventType, String eventGroup, String[] eventKey, Object[] eventValue) {

        if (!_initialized)
            return;

        //Get HashMap
        HashMap<String, Object> result = arrayToHashMapConverter.converToHashMap(eventKey, eventValue);

        //ArrayList for EventData Table
        ArrayList<EventData> evData = new ArrayList<>();

        //Convert map entries to EventData
        for (Map.Entry<String, Object> entry : result.entrySet())
        {
            EventData e_data = new EventData();
            e_data.setKey(entry.getKey());
            // A null value in the map makes toString() throw NullPointerException.
            e_data.setValue(entry.getValue().toString());

            evData.add(e_data);
        }

        //insert data to EventPool -> to be saved at pool file
        EventPool.InsertEventToPool(eventType, eventGroup, evData);
    }

    /**
     * Same as the grouped overload, but the event is filed under "default-group".
     */
    public static void CreateNewCustomEvent(String eventType, String[] eventKey, Object[] eventValue) {

        if (!_initialized)
            return;

        //Get HashMap
        HashMap<String, Object> result = arrayToHashMapConverter.converToHashMap(eventKey, eventValue);

        //ArrayList for EventData Table
        ArrayList<EventData> evData = new ArrayList<>();

        //Convert map entries to EventData
        for (Map.Entry<String, Object> entry : result.entrySet())
        {
            EventData e_data = new EventData();
            e_data.setKey(entry.getKey());
            e_data.setValue(entry.getValue().toString());

            evData.add(e_data);
        }

        //insert data to EventPool -> to be saved at pool file
        EventPool.InsertEventToPool(eventType, "default-group", evData);
    }

    /**
     * Records an event with no key/value data under the given group.
     */
    public static void CreateNewCustomEvent(String eventType, String eventGroup)
    {
        if (!_initialized)
            return;

        //insert data to EventPool -> to be saved at pool file
        EventPool.InsertEventToPool(eventType, eventGroup, new ArrayList<EventData>());
    }

    /**
     * Records an event with no data, filed under "default-group".
     */
    public static void CreateNewCustomEvent(String eventType)
    {
        if (!_initialized)
            return;

        //insert data to EventPool -> to be saved at pool file
        EventPool.InsertEventToPool(eventType, "default-group", new ArrayList<EventData>());
    }

    /**
     * Double.valueOf throws NumberFormatException for a non-numeric amount, e.g. "4.99" becomes
     * 4.99 but "4,99" fails.
     */
    public static void MakePremiumPurchase(String currencyCode, String amount, String paymentChannel) throws IOException {

        if (!_initialized)
            return;

        double transactionValue = Double.valueOf(amount);
        UserPurchaseManager upManager = new UserPurchaseManager(currencyCode, transactionValue, paymentChannel);
        TransactionMessage data = upManager.GetTransactionData();

        // When the manager reports no payment channel, nothing is written.
        if (data.getPaymentChannel() == null)
            return;

        //make a file for new TransactionMessage
        File directoryForTransaction = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

        // The transaction directory is created on first use; failing to create it raises
        // IOException.
        if (!directoryForTransaction.exists())
        {
            if (!directoryForTransaction.mkdirs())
            {
                throw new IOException();
            }
        }

        String filename = Settings.DEFAILT_TRANSACTION_SAVE_FILE;
        // The placeholder is replaced with a random UUID with its dashes removed, turning 36
        // characters into 32, so each purchase gets its own file.
        filename = filename.replace("{transactionid}", UUID.randomUUID().toString().replace("-", ""));

        String filePath = Settings.DEFAULT_TRANSACTION_SAVE_PATH + filename;

        // If a file with that name already exists, nothing is written for this purchase.
        if (!new File(filePath).exists())
        {
            if (!new File(filePath).createNewFile())
            {
                throw new IOException();
            }
            else
            {
                // The JSON written here is read back by IterateFiles and deleted by
                // OnRequestCompleted once a send gets a reply.
                PrintWriter printWriter = new PrintWriter(filePath);
                printWriter.write(new Gson().toJson(data));
                printWriter.close();
            }
        }
    }

    /**
     * Item names are paired with quantity strings and converted to Integer counts, and each pair
     * is added to the purchase; unlike the three-argument overload, there is no payment channel
     * check.
     */
    public static void MakePremiumPurchase(String currencyCode, String amount, String paymentChannel, String[] itemNames, String[] quantity) throws IOException {

        if (!_initialized)
            return;

        double transactionValue = Double.valueOf(amount);
        //Get HashMap
        HashMap<String, Integer> result = arrayToHashMapConverter.convertToHashMap(itemNames, quantity);
        UserPurchaseManager upManager = new UserPurchaseManager(currencyCode, transactionValue, paymentChannel);

        for (Map.Entry<String, Integer> entry : result.entrySet())
        {
            upManager.Additem(entry.getKey(), entry.getValue());
        }

        TransactionMessage data = upManager.GetTransactionData();


        //make a file for new TransactionMessage
        File directoryForTransaction = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

        if (!directoryForTransaction.exists())
        {
            if (!directoryForTransaction.mkdirs())
            {
                throw new IOException();
            }
        }

        String filename = Settings.DEFAILT_TRANSACTION_SAVE_FILE;
        filename = filename.replace("{transactionid}", UUID.randomUUID().toString().replace("-", ""));

        String filePath = Settings.DEFAULT_TRANSACTION_SAVE_PATH + filename;

        if (!new File(filePath).exists())
        {
            if (!new File(filePath).createNewFile())
            {
                throw new IOException();
            }
            else
            {
                PrintWriter printWriter = new PrintWriter(filePath);
                printWriter.write(new Gson().toJson(data));
                printWriter.close();
            }
        }
    }

    /**
     * Saves a purchase made without the premium payment channel argument, together with its items.
     */
    public static void MakeRegularPurchase(String currencyCode, String amount, String[] itemNames, String[] quantity) throws IOException {

        if (!_initialized)
            return;

        double transactionValue = Double.valueOf(amount);
        //Get HashMap
        HashMap<String, Integer> result = arrayToHashMapConverter.convertToHashMap(itemNames, quantity);
        // Uses the constructor without a payment channel, then adds the items as in the premium
        // overload.
        UserPurchaseManager upManager = new UserPurchaseManager(currencyCode, transactionValue);

        for (Map.Entry<String, Integer> entry : result.entrySet())
        {
            upManager.Additem(entry.getKey(), entry.getValue());
        }

        TransactionMessage data = upManager.GetTransactionData();


        //make a file for new TransactionMessage
        File directoryForTransaction = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

        if (!directoryForTransaction.exists())
        {
            if (!directoryForTransaction.mkdirs())
            {
                throw new IOException();
            }
        }

        String filename = Settings.DEFAILT_TRANSACTION_SAVE_FILE;
        filename = filename.replace("{transactionid}", UUID.randomUUID().toString().replace("-", ""));

        String filePath = Settings.DEFAULT_TRANSACTION_SAVE_PATH + filename;

        if (!new File(filePath).exists())
        {
            if (!new File(filePath).createNewFile())
            {
                throw new IOException();
            }
            else
            {
                PrintWriter printWriter = new PrintWriter(filePath);
                printWriter.write(new Gson().toJson(data));
                printWriter.close();
            }
        }
    }

    /**
     * Saves an itemless purchase with no payment channel argument.
     */
    public static void MakeRegularPurchase(String currencyCode, String amount) throws IOException {

        if (!_initialized)
            return;

        double transactionValue = Double.valueOf(amount);
        UserPurchaseManager upManager = new UserPurchaseManager(currencyCode, transactionValue);
        TransactionMessage data = upManager.GetTransactionData();

        // If the manager still reports a payment channel, nothing is written.
        if (data.getPaymentChannel() != null)
            return;

        //make a file for new TransactionMessage
        File directoryForTransaction = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

        if (!directoryForTransaction.exists())
        {
            if (!directoryForTransaction.mkdirs())
            {
                throw new IOException();
            }
        }

        String filename = Settings.DEFAILT_TRANSACTION_SAVE_FILE;
        filename = filename.replace("{transactionid}", UUID.randomUUID().toString().replace("-", ""));

        String filePath = Settings.DEFAULT_TRANSACTION_SAVE_PATH + filename;

        if (!new File(filePath).exists())
        {
            if (!new File(filePath).createNewFile())
            {
                throw new IOException();
            }
            else
            {
                PrintWriter printWriter = new PrintWriter(filePath);
                printWriter.write(new Gson().toJson(data));
                printWriter.close();
            }
        }
    }

    /**
     * The keys and values are converted to EventData as for events, then handed to the custom
     * session manager; while GetCustomSessionStatus() returns true, IterateFiles leaves custom
     * session files out of the batch.
     */
    public static void StartNewCUstomSession(String[] eventKey, Object[] eventValue) throws IOException {
        if (!_initialized)
            return;

        //Get HashMap
        HashMap<String, Object> result = arrayToHashMapConverter.converToHashMap(eventKey, eventValue);

        //ArrayList for EventData Table
        ArrayList<EventData> evData = new ArrayList<>();

        //Convert map entries to EventData
        for (Map.Entry<String, Object> entry : result.entrySet())
        {
            EventData e_data = new EventData();
            e_data.setKey(entry.getKey());
            e_data.setValue(entry.getValue().toString());

            evData.add(e_data);
        }

        CustomSession.StartCustomSession(evData);
    }

    /**
     * Delegates to the manager, so custom session files can be sent once GetCustomSessionStatus()
     * returns false.
     */
    public static void StopCurrentCustomSession()
    {
        if (!_initialized)
            return;

        CustomSession.StopCurrentCustomSession();
    }

    /**
     * Send current status of game to server immediately
     */
    public static synchronized void SendDataToServer() throws IOException
    {

        // Being synchronized keeps concurrent callers, such as OnPause and OnDestroy, from
        // rebuilding and posting the shared _message at the same time.
        boolean read = false;
        try
        {
            IterateFiles();
            read = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Only a batch that IterateFiles read in full is posted, so a failed read sends and
            // deletes nothing.
            if (read)
                try
                {
                    String uri = Settings.SERVER_URL + Settings.SERVER_UNLOAD_MESSAGE_URI;

                    // get() blocks until the request result is available, and that result decides
                    // whether files are deleted.
                    String response = new HttpRequest().execute(uri, new Gson().toJson(_message)).get();

                    // Files stay on disk when the reply is null, so they are sent again next time.
                    OnRequestCompleted(response);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reloads the event pool and credential and gathers every stored transaction, event and, where
     * allowed, session and custom session file into the single batch.
     */
    private static void IterateFiles() throws IOException {
        //Load Objects
        // Events still only in memory are written out first, so this send reads them.
        if (EventPool != null) EventPool.SaveEventPool();
        // A fresh pool is loaded from disk on each send, replacing the instance other code held.
        EventPool = new EventPool();
        _credentialManager = new CredentialManager();
        // A running custom session's manager is kept, so the send neither ends nor loses it.
        if (CustomSession == null) CustomSession = new CustomSessionManager();

        _credentialManager.InitiateCredential();
        CustomSession.InitializeCustomSession();
        EventPool.InitEventPool();

        // The batch is rebuilt on every call, so it holds only what is on disk now and drops
        // whatever the previous send held.
        _message = new AnalyticsMessage();
        _message.setMessage(new ArrayList<BatchMessage>());

        BatchMessage message = new BatchMessage();
        message.setAnalyticID(Settings.GAME_ID);
        message.setClientSecretKey(Settings.GAME_KEY);

        //array for bacth
        message.setEventMessage(new ArrayList<EventEntryMessage>());
        message.setSessionMessage(new ArrayList<SessionMessage>());
        message.setTransactionMessage(new ArrayList<TransactionMessage>());
        message.setCustomSessionMessage(new ArrayList<CustomSessionMessage>());

        // The batch is the only entry, so the loops below fill index 0.
        _message.getMessage().add(message);

        //for TransactionMessage
        File directoryForTransaction = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

        // The transaction directory is made to exist before listFiles is called on it, since
        // listFiles returns null for a missing directory.
        if (!directoryForTransaction.exists())
        {
            if (!directoryForTransaction.mkdirs())
            {
                throw new IOException();
            }
        }

        FileSystemHelper fsHelper = new FileSystemHelper();
        File dir = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

        // Each file is parsed as one TransactionMessage JSON document.
        for (File inner_file : dir.listFiles())
        {
            String result = fsHelper.ReadAllString(inner_file.getAbsolutePath());

            _message.getMessage().get(0).getTransactionMessage().add(new Gson().fromJson(result, TransactionMessage.class));
        }

        // The same _initProcess condition governs deletion in OnRequestCompleted, so session files
        // are only deleted when they were also sent.
        if (_initProcess)
        {
            for (File inner_file : new File(Settings.DEFAULT_SESSION_SAVE_PATH).listFiles())
            {
                String result = fsHelper.ReadAllString(inner_file.getAbsolutePath());

                _message.getMessage().get(0).getSessionMessage().add(new Gson().fromJson(result, SessionMessage.class));
            }
        }

        // One Gson instance is reused for all event files.
        Gson gson = new Gson();

        for (File inner_file : new File(Settings.DEFAULT_EVENT_FILE_PATH).listFiles())
        {
            String result = fsHelper.ReadAllString(inner_file.getAbsolutePath());

            _message.getMessage().get(0).getEventMessage().add(gson.fromJson(result, EventEntryMessage.class));
        }

        // Custom session files are sent only when the status is false, matching the deletion rule
        // in OnRequestCompleted.
        if (!CustomSession.GetCustomSessionStatus())
        {
            for (File inner_file : new File(Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH).listFiles())
            {
                String result = fsHelper.ReadAllString(inner_file.getAbsolutePath());

                _message.getMessage().get(0).getCustomSessionMessage().add(new Gson().fromJson(result, CustomSessionMessage.class));
            }
        }
    }

    private static void OnValidateCompleted(String response) throws IOException
    {
        // A null reply leaves every manager unset, so public recording calls keep returning early
        // until Init succeeds.
        if (response == null)
        {
            _initProcess = false;
            System.err.println("AGATE ANALYTICS INITIALIZATION FAILED!");
        }
        else
        {
            _initialized = true;
            //CREATE INSTANCES
            System.out.println("AGATE ANALYTICS INITIALIZATION SUCCESS!");
            EventPool = new EventPool();
            SessionManager = new SessionManager();

            _credentialManager = new CredentialManager();
            CustomSession = new CustomSessionManager();
            _credentialManager.InitiateCredential();
            // A new session is created once per successful validation.
            SessionManager.CreateNewSession();

            CustomSession.InitializeCustomSession();
            EventPool.InitEventPool();
            arrayToHashMapConverter = new ArrayToHashMapConverter();

            //MAKE ANALYTICS MESSAGE
            _message = new AnalyticsMessage();
            //Set Message List
            _message.setMessage(new ArrayList<BatchMessage>());

            //Make Data Message
            BatchMessage message = new BatchMessage();
            message.setAnalyticID(Settings.GAME_ID);
            message.setClientSecretKey(Settings.GAME_KEY);

            //array for bacth
            message.setEventMessage(new ArrayList<EventEntryMessage>());
            message.setSessionMessage(new ArrayList<SessionMessage>());
            message.setTransactionMessage(new ArrayList<TransactionMessage>());
            message.setCustomSessionMessage(new ArrayList<CustomSessionMessage>());

            _message.getMessage().add(message);

            //for TransactionMessage
            File directoryForTransaction = new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH);

            // The threads start and the first send happens only when the transaction directory
            // exists or can be created.
            if (!directoryForTransaction.exists() && !directoryForTransaction.mkdirs())
            {
                throw new IOException();
            }
            else
            {
                // On the first initialization all four references are null; after OnDestroy they
                // still point at the interrupted threads, so the other branch restores IS_RUNNING
                // and starts fresh ones.
                if (_eventThread == null && _messageThread == null && _sessionThread == null && _customSessionThread == null)
                {
                    _eventThread = new Thread(new UpdateEvent());
                    _eventThread.start();
                    _messageThread = new Thread(new SendMessage());
                    _messageThread.start();
                    _sessionThread = new Thread(new UpdateSession());
                    _sessionThread.start();
                    _customSessionThread = new Thread(new UpdateCustomSession());
                    _customSessionThread.start();
                }
                else
                {
                    Settings.IS_RUNNING = true;

                    _eventThread = null;
                    _messageThread = null;
                    _sessionThread = null;
                    _customSessionThread = null;

                    _eventThread = new Thread(new UpdateEvent());
                    _eventThread.start();
                    _messageThread = new Thread(new SendMessage());
                    _messageThread.start();
                    _sessionThread = new Thread(new UpdateSession());
                    _sessionThread.start();
                    _customSessionThread = new Thread(new UpdateCustomSession());
                    _customSessionThread.start();
                }

                try
                {
                    // This first send runs while _initProcess is still true, so it includes the
                    // saved session files.
                    SendDataToServer();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                _initProcess = true;
            }
        }
    }

    private static void OnRequestCompleted(String response) throws FileNotFoundException
    {

        // Any non-null reply counts as success, and its text is printed.
        if (response != null)
        {
            System.out.println(response);

            //remove all event data file
            for (File f : new File(Settings.DEFAULT_EVENT_FILE_PATH).listFiles())
            {
                // Deletion results are ignored, so a file that could not be deleted is sent again
                // in the next batch.
                f.delete();
            }

            // A new batch is started in the pool only after the sent event files are gone.
            EventPool.CreateNewEventBatch();

            //remove all transaction data file
            for (File f : new File(Settings.DEFAULT_TRANSACTION_SAVE_PATH).listFiles())
                f.delete();

            // Custom session files are removed when GetCustomSessionStatus() returns false, as
            // IterateFiles sends them under that condition.
            if (!CustomSession.GetCustomSessionStatus())
                for (File f : new File(Settings.DEFAULT_CUSTOM_SESSION_SAVE_PATH).listFiles())
                    f.delete();

            // Session files are removed under the same condition IterateFiles uses to include
            // them.
            if (_initProcess)
            {
                for (File f : new File(Settings.DEFAULT_SESSION_SAVE_PATH).listFiles())
                    f.delete();
            }
        }
    }

    /**
     * Android calls onCreate, not this capitalised name, so the framework never calls this method.
     */
    public void OnCreate()
    {
    }
}
