/*
 * Holds process-wide mutable settings as static fields that the helpers read directly: user,
 * device and session IDs filled in at run time, server addresses, save timings, and the folders
 * and file name patterns for buffered data.
 */
package agate.analytics.helpers;

import agate.analytics.AgateAnalytics;

/**
 * Contains user setting for the game
 */
public class Settings {

    /**
     * Read from AgateAnalytics.context when the class loads, so the context must be set before any
     * Settings field is first used.
     */
    public static String PERSISTENT_PATH_FILE = AgateAnalytics.context.getCacheDir().getAbsolutePath();

    // user meta data settings
    public static String ANALYTIC_ID;
    public static String GAME_ID = "default_id";
    public static String GAME_KEY = "default_key";
    public static String USER_ID;

    // Server connection setting
    public static String SERVER_URL = "https://analytics-api.service.example/analytics";
    public static String SERVER_UNLOAD_MESSAGE_URI = "/index/SendMetricsMultiple?api-version=1.0";
    public static String SERVER_VALIDATE_GAME_KEY = "/index/ValidateClientSecretKey?api-version=1.0";
    public static float HTTP_SEND_DELAY = 30.0f;
    public static float HTTP_SEND_INTERVAL = 60f;
    public static String CURRENCY_CONVERSION_URL;

    // User credential saved to disc (Persistence)
    public static String USER_CREDENTIAL_PATH = PERSISTENT_PATH_FILE + "/user/";
    public static String DEVICE_ID;
    public static String USER_CREDENTIAL_FILE = "player_data.json";

    // Session save buffer settings
    public static String SESSION_ID;
    public static float FILE_EVENT_SAVE_INTERVAL = 10.0f;
    public static float FILE_EVENT_SAVE_DELAY = 0;
    /**
     * Built once at class load from PERSISTENT_PATH_FILE, so changing that field later does not
     * move these folders.
     */
    public static String DEFAULT_EVENT_FILE_PATH = PERSISTENT_PATH_FILE + "/buffer/";
    /**
     * {eventid} and the other braced tokens are replaced with a dash-free UUID, giving names such
     * as event-<32 hex characters>.json.
     */
    public static String DEFAULT_EVENT_FILE_NAME = "event-{eventid}.json";
    public static float FILE_SESSION_SAVE_INTERVAL = 10.0f;
    public static float FILE_SESSION_SAVE_DELAY = 0;
    public static String DEFAULT_SESSION_SAVE_PATH = PERSISTENT_PATH_FILE + "/session/";
    public static String DEFAULT_SESSION_SAVE_FILE = "session-{sessionid}.json";
    public static String DEFAULT_TRANSACTION_SAVE_PATH = PERSISTENT_PATH_FILE + "/transaction/";
    public static String DEFAILT_TRANSACTION_SAVE_FILE = "transaction-{transactionid}.json";
    public static float FILE_CUSTOM_SESSION_SAVE_INTERVAL = 3.0f;
    public static float FILE_CUSTOM_SESSION_SAVE_DELAY = 0;
    public static String DEFAULT_CUSTOM_SESSION_SAVE_PATH = PERSISTENT_PATH_FILE + "/custom_session/";
    public static String DEFAULT_CUSTOM_SESSION_SAVE_FILE = "custom_session-{custsessionid}.json";
    /**
     * Volatile, so a change made on one thread is seen by loops running on other threads.
     */
    public static volatile boolean IS_RUNNING = true;

}
