/*
 * Shows an overlay fragment: a row of menu icon buttons above a WebView, with the menu read from a
 * bundled default JSON resource or from a JSON file saved under the app's files directory.
 * Initialize must run before the view is created, because it stores the activity, fills the saved
 * menu lists, starts the popup-category fetch when a network is connected and registers a
 * connectivity receiver. CheckMenuUpdate and CheckOverrideMenuUpdate download menu JSON and
 * rewrite the saved file when the remote version is newer. They then fill a second set of lists,
 * which onCreateView prefers once hasDownloadedNewMenuDataFile is set. The overlay moves between
 * open, minimized (a draggable floating button over the activity content) and closed, tracked by
 * isOpen and isMinimize, while a seek bar swaps the live views for bitmap snapshots in a
 * transparent mode.
 */
package agate.topaz.hub.topazhubsdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Fragment
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.Charset

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Okio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the platform android.app.Fragment. CloseOverlay detaches it through the activity's
 * fragmentManager, and onCreateView rebuilds its whole view on every attach from whichever menu
 * lists are active.
 */
class TopazHubMainView : Fragment() {
    val TAG = "TOPAZ-CORE"
    private val TAG_OVERLAY = "TOPAZ-OVERLAY"

    /**
     * Set to true at the start of both check methods, before the request is sent, so it stays true
     * even when the download or parse fails.
     */
    var hasCheckMenuUpdate = false

    var gameTitle: String? = null
    var userIdSharedPref:SharedPreferences? = null

    /**
     * Index of the menu tab shown when the view is created. onCreateView resets it to 0 when it is
     * past the end of the active URL list, and tabIndexAlias can replace it.
     */
    var tabIndexOpen:Int? = 0
    /**
     * When it is non-null and found in the active alias list, its position wins over tabIndexOpen;
     * an alias that is not found leaves the clamped index in place.
     */
    var tabIndexAlias:String? = null
    var baseUriState: String? = null
    /**
     * Captured once in onCreateView. Layout choice, WebView choice, transparency handling and
     * trash button placement all read this stored value, not the live configuration.
     */
    var screenOrientation: Int? = null
    /**
     * Holds the last URL passed to SetWebView.
     */
    var webProfileIndex: String? = null
    var thisFragmentActivity: Activity? = null
    /**
     * True from onCreateView until CloseOverlay. MinimizeOverlay and CloseOverlay do nothing while
     * it is false.
     */
    private var isOpen: Boolean = false
    /**
     * Defaults to true until Initialize replaces it with darkMode.toBoolean(), which is true only
     * for the text "true" in any letter case.
     */
    private var isDarkMode = true
    var isMinimize: Boolean = false
    private var viewFragment: View? = null

    /**
     * The activity's android.R.id.content frame. MinimizeOverlay adds the floating button
     * container to it, and CloseOverlay removes its last child.
     */
    private var layoutActivity: FrameLayout? = null
    private var overlayView: View? = null
    var isTransparent: Boolean = false
    /**
     * Only ever set to true here. After the first switch to transparent mode, each return above
     * the threshold calls OnNotTransparentMode.
     */
    private var isFromTransparent: Boolean = false

    private var floatingActionButton: ImageButton? = null
    private var floatingTrashButton: ImageButton? = null
    private var fabLayoutContainer: FrameLayout? = null

    /**
     * Chooses which WebView CreateTempImageWebView snapshots: true picks the loading page view,
     * false the content view.
     */
    var isLoadingWeb = true
    private var isAnyCategoryPopupMenu = false

    private var connectivityManager: ConnectivityManager? = null
    private var connectivityStatusReceiver: ConnectivityStatusReceiver? = null
    /**
     * The index given to the last SetWebView call; 99 for the info page and popup category pages.
     */
    var activeButtonMenuIndex: Int? = null

    private val urlBuilder = UrlBuilder()
    private val unitySendMessageListener = UnitySendMessageListener()
    private val disableTransparentOverlay = DisableTransparentOverlay()
    private val dpToPxConverter = DpToPxConverter()
    /**
     * A new instance is built on each Initialize, because an AsyncTask instance can execute only
     * once.
     */
    private var getPopUpJsonAsyncTask: GetPopUpJsonAsyncTask? = null
    private var accessTokenInjectorHandler: AccessTokenInjectorHandler = AccessTokenInjectorHandler()

    /**
     * Used both as the preferences file name and as the key of the stored token in SetWebView.
     */
    val TOKEN_PREF_NAME = "token-agateid"
    val USER_ID_PREF_NAME = "user_info"
    /**
     * Name of both the preferences file and the boolean key that marks the first Initialize after
     * install.
     */
    private val IS_FRESH_INSTALL = "is-fresh-install"

    private var tokenSharedPref: SharedPreferences? = null
    private var isFreshInstallSharedPref: SharedPreferences? = null
    private var tokenLogin: String? = null
    /**
     * Extra request headers for hub-host URLs. It holds one entry under tokenKey, which is
     * overwritten on each SetWebView.
     */
    var tokenHashMap: HashMap<String, String> = HashMap<String, String>()
    var contextActivity: Context? = null
    /**
     * Appended as the gameId query parameter to every menu URL and passed to the override and
     * popup URL builders.
     */
    var gameId: String = "agt.YOUR_GAME_ID"  // Default ID
    private var tokenKey: String = "Authorization" // Token Key

    private var mPopUpMenuJson: JSONObject? = null
    /**
     * The last menu JSON fetched by either check method. It is assigned before the version check,
     * so it is set even when the file is not rewritten.
     */
    private var mMenuDataJson: JSONObject? = null

    /**
     * Snapshot image views used in transparent mode. CreateTempImageWebView assigns them, so
     * OnNotTransparentMode depends on that having run first.
     */
    private var imageWebView: ImageView? = null
    private var imageButtonContainer: ImageView? = null

    /**
     * These three lists run in parallel: position i in alias, icon and URL describes the same menu
     * item. onCreateView sizes its loop by the URL list and indexes the icon list with it, so they
     * must stay equal in length.
     */
    private var savedMenuAliasList: MutableList<String> = mutableListOf<String>()
    private var savedMenuIconsList: MutableList<Bitmap> = mutableListOf<Bitmap>()
    private var savedMenuUrlList: MutableList<String> = mutableListOf<String>()
    /**
     * Chooses between the saved lists and the new lists in onCreateView. ImplementNewMenuUpdates
     * sets it in a finally block, so it becomes true even when that update fails part way.
     */
    private var hasDownloadedNewMenuDataFile = false

    /**
     * Filled only by ImplementNewMenuUpdates, with the same parallel-index rule as the saved
     * lists.
     */
    private var newMenuAliasList: MutableList<String> = mutableListOf<String>()
    private var newMenuIconsList: MutableList<Bitmap> = mutableListOf<Bitmap>()
    private var newMenuUrlList: MutableList<String> = mutableListOf<String>()

    /**
     * The buttons built in onCreateView, where list position equals menu index; SetActiveButton
     * relies on that to highlight by index.
     */
    private var menuButtonList: ArrayList<ImageView> = ArrayList<ImageView>()
    private var fabMenuButtonList: ArrayList<ImageButton> = ArrayList<ImageButton>()

    /**
     * Shown in the version label and embedded in the WebView user agent.
     */
    private val sdkVersion: String = "1.1.0.0"

    /**
     * Device API level, placed in the WebView user agent string.
     */
    val osVersion = Build.VERSION.SDK_INT

    /**
     * Categories parsed by SetPopUpJson; the popup adapter displays this same list object.
     */
    private var popUpModelArrayList = ArrayList<PopUpMenuModel>()

    private var listView: ListView? = null
    private var popUpMenuAdapter: PopUpMenuAdapter? = null
    private var viewPopUpMenu: View? = null
    private var dialogBuilder: AlertDialog.Builder? = null
    /**
     * Built by SetPopUpJson and dismissed by openMenuListener after a category is picked.
     */
    var popUpMenuDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set first so that minimize and close calls are accepted as soon as the view exists.
        isOpen = true;

        // Requires Initialize to have stored the activity; otherwise the !! throws here.
        screenOrientation = thisFragmentActivity!!.resources.configuration.orientation

        // In Case there is Tab Index was larger than Default Menu Data Array Size
        if(hasDownloadedNewMenuDataFile) {
            // For example, tabIndexOpen 5 with four menu URLs becomes 0, so the SetWebView call at
            // the end of this method indexes a valid entry.
            if(this.tabIndexOpen!! >= newMenuUrlList.size) {
                this.tabIndexOpen = 0
                Log.d(TAG_OVERLAY, "ERROR - Tab Index is larger than tab menu array size.")
            }
        }
        else {
            if(this.tabIndexOpen!! >= savedMenuUrlList.size) {
                this.tabIndexOpen = 0
                Log.d(TAG_OVERLAY, "ERROR - Tab Index is larger than tab menu array size.")
            }
        }

        // The alias lookup runs after the clamp, so a known alias always decides the tab, whatever
        // the earlier index was.
        if(tabIndexAlias != null) {
            if(hasDownloadedNewMenuDataFile) {
                if(newMenuAliasList.indexOf(tabIndexAlias!!) >= 0) {
                    this.tabIndexOpen = newMenuAliasList.indexOf(tabIndexAlias!!)
                }
            }
            else {
                if(savedMenuAliasList.indexOf(tabIndexAlias!!) >= 0) {
                    this.tabIndexOpen = savedMenuAliasList.indexOf(tabIndexAlias!!)
                }
            }
        }

        val v: View
        // Both layouts must contain every id looked up below, including both WebViews, the seek
        // bar and the button container.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            v = inflater.inflate(R.layout.view_frame_potrait, container, false)
        } else {
            v = inflater.inflate(R.layout.view_frame_landscape, container, false)
        }
        inflater.inflate(R.layout.view_frame_potrait, container, false)

        viewFragment = v;

        // The content frame is taken from the activity, not from this fragment's container,
        // because the minimized button is later added to it.
        layoutActivity = thisFragmentActivity!!.findViewById(android.R.id.content)
        val activityInflater = LayoutInflater.from(thisFragmentActivity!!)
        overlayView = activityInflater.inflate(R.layout.view_frame_potrait, null, false)

        val scale = thisFragmentActivity!!.resources.displayMetrics.density
        // Fifteen density-independent units of padding: at density 2.0 this gives 30 px on every
        // side of each icon.
        val dpAsPixels = (15 * scale).toInt()

        var buttonLayout = v.findViewById<LinearLayout>(R.id.button_container)

        // Dark mode changes only the button strip background and the seek bar drawable; the active
        // button colour is chosen per button below.
        if (isDarkMode == true)
        {
            buttonLayout.setBackgroundResource(R.color.nonactive_menu_button_dark_mode)
            val seekBar = v.findViewById<SeekBar>(R.id.seekBarTransparency)
            seekBar.progressDrawable = thisFragmentActivity!!.resources.getDrawable(R.drawable.agate_seek_bar_dark_mode);
        }
        else
        {
            buttonLayout.setBackgroundResource(R.color.nonactive_menu_button_light_mode)
            val seekBar = v.findViewById<SeekBar>(R.id.seekBarTransparency)
            seekBar.progressDrawable = thisFragmentActivity!!.resources.getDrawable(R.drawable.agate_seek_bar_light_mode);
        }

        // Cleared because the buttons are rebuilt on every view creation; stale views would
        // otherwise keep positions SetActiveButton now uses for new ones.
        menuButtonList.clear()

        // Create button Menu
        val menuIndexSize = if(hasDownloadedNewMenuDataFile) newMenuUrlList.size else savedMenuUrlList.size

        // With zero menu items the range 0..-1 is empty and no buttons are added.
        for(i in 0.. (menuIndexSize - 1)) {
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
            )

            val imgView: ImageView = ImageView(thisFragmentActivity)
            // View ids equal menu positions, starting at 0.
            imgView.id = i

            // Check Downloaded New Menu File
            if(hasDownloadedNewMenuDataFile) {
                imgView.setImageBitmap(newMenuIconsList[i])
                // Each listener captures its own i, so a click loads that item's URL and
                // highlights that same position.
                imgView.setOnClickListener {
                    SetWebView(newMenuUrlList[i], i)
                    SetActiveButton(i)
                }
            } else {
                imgView.setImageBitmap(savedMenuIconsList[i])
                imgView.setOnClickListener {
                    SetWebView(savedMenuUrlList[i], i)
                    SetActiveButton(i)
                }
            }
            imgView.setPadding(dpAsPixels,dpAsPixels, dpAsPixels,dpAsPixels)

            imgView.layoutParams = layoutParams

            // Highlights only the button at the starting tab; the others keep the strip's inactive
            // background.
            this.tabIndexOpen?.let {
                if (i == it) {
                    if(this.isDarkMode)
                        imgView.setBackgroundResource(R.drawable.agate_button_active_background_color)
                    else
                        imgView.setBackgroundResource(R.color.active_menu_button_light_mode)
                }
            }

            buttonLayout.addView(imgView, layoutParams)

            menuButtonList.add(imgView)
        }

        v.findViewById<ImageView>(R.id.btnClose).setOnClickListener { CloseOverlay() }

        v.findViewById<ImageView>(R.id.btnMinimize).setOnClickListener { MinimizeOverlay() }

        val seekBarTransparency = v.findViewById<SeekBar>(R.id.seekBarTransparency)

        // The listener instance keeps its own tempImgIsCreated flag across drags. Alpha updates
        // live while dragging, and the snapshot decision waits for release.
        seekBarTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var tempImgIsCreated: Boolean? = false
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if(screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
                    val container = v.findViewById<LinearLayout>(R.id.menu_web_container_potrait)
                    // Opacity is (progress + 20) / 100: progress 60 gives 0.8 and progress 0 gives
                    // 0.2, so the panel never becomes fully invisible.
                    val alpha: Float = (progress.toFloat() + 20) / 100
                    container.alpha = alpha

                    val button: Button = v.findViewById<Button>(R.id.btnChannel)
                    button.alpha = alpha

                    val text: TextView = v.findViewById<TextView>(R.id.txtVersion)
                    text.alpha = alpha
                    // Drawable alpha uses a 0-255 scale, so here progress 100 gives 120 and
                    // progress 0 gives 20.
                    v.background.alpha = progress + 20
                }
                else {
                    val container = v.findViewById<View>(R.id.menu_web_container_landscape)
                    val alpha: Float = (progress.toFloat() + 20) / 100
                    container.alpha = alpha

                    val button: Button = v.findViewById<Button>(R.id.btnChannel)
                    button.alpha = alpha

                    val text: TextView = v.findViewById<TextView>(R.id.txtVersion)
                    text.alpha = alpha
                    v.background.alpha = progress + 20
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Runs on release. The container alpha read back decides the mode: at or below 0.8,
            // which is progress 60 or less, the live views are replaced with snapshots.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if(screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
                    var wView = v.findViewById<LinearLayout>(R.id.menu_web_container_potrait).findViewById<WebView>(R.id.webView1)
                    var loadingWebView = v.findViewById<LinearLayout>(R.id.menu_web_container_potrait).findViewById<WebView>(R.id.loadingWebView)
                    val alpha = v.findViewById<LinearLayout>(R.id.menu_web_container_potrait).alpha

                    // Portrait snapshots on every release at or below the threshold, replacing the
                    // previous images.
                    if (alpha <= 0.8f) {
                        OnTransparentMode(wView, v.findViewById(R.id.button_container), loadingWebView)
                        tempImgIsCreated = true
                        isFromTransparent = true
                    }
                    else {
                        if(isFromTransparent)
                            OnNotTransparentMode(wView, v.findViewById(R.id.button_container))
                        tempImgIsCreated = false
                        isTransparent = false
                    }
                }
                else {
                    var wView = v.findViewById<View>(R.id.menu_web_container_landscape).findViewById<WebView>(R.id.webViewLandscape)
                    var loadingWebView = v.findViewById<View>(R.id.menu_web_container_landscape).findViewById<WebView>(R.id.loadingWebView)
                    val alpha = v.findViewById<View>(R.id.menu_web_container_landscape).alpha

                    // Landscape snapshots only when this listener has not already made one, so
                    // repeated drags below the threshold keep the first image, and it marks the
                    // overlay transparent.
                    if (alpha <= 0.8f) {
                        if(tempImgIsCreated == false) {
                            OnTransparentMode(wView, v.findViewById(R.id.button_container), loadingWebView)

                            tempImgIsCreated = true
                            isFromTransparent = true
                        }

                        isTransparent = true
                    }
                    else {
                        // Live views are restored only if a snapshot was made at some point;
                        // otherwise the snapshot views were never assigned.
                        if(isFromTransparent)
                            OnNotTransparentMode(wView, v.findViewById(R.id.button_container))
                        tempImgIsCreated = false
                        isTransparent = false
                    }
                }
            }
        })

        val btnInfo = v.findViewById<ImageView>(R.id.btnInfo)
        btnInfo.setOnClickListener {
            // Loads a fixed informational page with index 99, which matches no button, and leaves
            // the button highlights as they were.
            SetWebView("https://wikipedia.org", 99)
        }

        val btnChannel = v.findViewById<Button>(R.id.btnChannel)
        // Opens a plain dialog that shows the game title stored by Initialize.
        btnChannel.setOnClickListener{Dialog(thisFragmentActivity!!).apply {
            setContentView(R.layout.custompopup)
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            var notify:TextView = findViewById(R.id.notify)
            notify.setText(gameTitle)
            show()
        }}

        val txtVersion = v.findViewById<TextView>(R.id.txtVersion)
        txtVersion.setText("V." + sdkVersion)

        // Loads the starting tab; the clamp above keeps the index within the active URL list when
        // that list is non-empty.
        if (hasDownloadedNewMenuDataFile)
            SetWebView(newMenuUrlList[this.tabIndexOpen!!], this.tabIndexOpen)
        else
            SetWebView(savedMenuUrlList[this.tabIndexOpen!!], this.tabIndexOpen)

        unitySendMessageListener.OnOverlayIsOpened()
        Log.d(TAG_OVERLAY, "Overlay is opened.")

        return v
    }

    /**
     * Must run before the fragment is shown: it sets the activity every later !! depends on,
     * chooses the menu source and starts network work. Calling it again registers another
     * connectivity receiver and creates another popup task.
     */
    fun Initialize(
            activity: Activity,
            contextActivity: Context,
            langCodes: Array<String>,
            langNames: Array<String>,
            langDefaultString: String,
            darkMode: String,
            baseUriState: String,
            gameId: String,
            gameTitle: String) {

        thisFragmentActivity = activity
        this.baseUriState = baseUriState
        this.contextActivity = contextActivity
        this.gameId = gameId
        this.gameTitle = gameTitle
        // Any text other than "true" in some letter case turns dark mode off.
        this.isDarkMode = darkMode.toBoolean()
        tokenSharedPref = contextActivity.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE)
        userIdSharedPref = contextActivity.getSharedPreferences(USER_ID_PREF_NAME, Context.MODE_PRIVATE)

        // Instantiate Popup Menu URI
        ConfigurationSettings.mPopUpCategoryUri = urlBuilder.PopUpCategoryUrl(baseUriState).toString()

        getPopUpJsonAsyncTask = GetPopUpJsonAsyncTask(this)
        isFreshInstallSharedPref = contextActivity.getSharedPreferences(IS_FRESH_INSTALL, Context.MODE_PRIVATE)

        connectivityManager = thisFragmentActivity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Resets the URL and button lists before the menu is loaded again below.
        savedMenuUrlList.clear()
        menuButtonList.clear()
        fabMenuButtonList.clear()

        ConfigurationSettings.mGameId = gameId

        val menuJsonFile = SavedMenuFile(thisFragmentActivity!!)

        // The first run after install always uses the bundled default menu, even if a saved file
        // exists. The flag is written false before loading, so the default menu is forced only
        // once; apply() writes asynchronously.
        if (isFreshInstallSharedPref!!.getBoolean(IS_FRESH_INSTALL, true)) {
            isFreshInstallSharedPref!!.edit().let{
                it.putBoolean(IS_FRESH_INSTALL, false)
                it.apply()
            }

            ImplementDefaultMenu()
        }
        else {
            // On later runs, a saved file is used when one exists (the override is preferred by
            // SavedMenuFile); otherwise the bundled default is used.
            if (menuJsonFile.exists())
                ImplementSavedMenuFile()
            else
                ImplementDefaultMenu()
        }

        // Get Popup Menu Json
        if (connectivityManager!!.activeNetworkInfo != null && connectivityManager!!.activeNetworkInfo.isConnected) {
            // Only started when a network is connected; otherwise the popup dialog stays unbuilt
            // until some other path calls SetPopUpJson.
            getPopUpJsonAsyncTask!!.execute(urlBuilder.BaseUrlToGetPopUpMenu(baseUriState))
        }

        // Register Broadcast Receiver
        connectivityStatusReceiver = ConnectivityStatusReceiver(this)
        // Listens for connectivity changes; onDetach unregisters this receiver.
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        thisFragmentActivity!!.registerReceiver(connectivityStatusReceiver, filter)

        unitySendMessageListener.OnInitializedHub()
        Log.d(TAG_OVERLAY, "Topaz Hub is Initialized.")
    }

    fun InjectAgateAccessToken(agateToken: String?, userId: String?) {
        // Requires Initialize to have stored contextActivity; otherwise the !! throws.
        accessTokenInjectorHandler.InjectAgateAccessToken(agateToken, userId, contextActivity!!)
    }

    fun RemoveAgateAccessToken() {
        accessTokenInjectorHandler.RemoveAgateAccessToken()
    }

    /**
     * The snapshot is taken first, while the live views are still drawn and sized. Portrait then
     * uses GONE, which collapses the button strip's space; landscape uses INVISIBLE, which keeps
     * its space in the layout.
     */
    fun OnTransparentMode(webView: WebView?, buttonMenuContainer: View?, loadingWebView: WebView?) {
        CreateTempImageWebView(webView, buttonMenuContainer, loadingWebView)

        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            buttonMenuContainer!!.visibility = View.GONE
            webView!!.visibility = View.GONE
            loadingWebView!!.visibility = View.GONE
        }
        else {
            buttonMenuContainer!!.visibility = View.INVISIBLE
            webView!!.visibility = View.GONE
            loadingWebView!!.visibility = View.GONE
        }
    }

    /**
     * Hides both snapshot images and shows the content WebView and button strip again; the loading
     * WebView is not made visible here. It also clears isClickThrough on
     * disableTransparentOverlay.
     */
    fun OnNotTransparentMode(webView: WebView?, buttonMenuContainer: View?) {
        disableTransparentOverlay.isClickThrough = false
        isTransparent = false

        imageWebView!!.visibility = View.GONE
        imageButtonContainer!!.visibility = View.GONE

        webView!!.visibility = View.VISIBLE
        buttonMenuContainer!!.visibility = View.VISIBLE
    }

    fun CreateTempImageWebView(webView: WebView?, buttonMenuContainer: View?, loadingWebView: WebView?) {
        // Snapshots the loading page while isLoadingWeb is true, otherwise the content page.
        val wView: WebView = if (isLoadingWeb == false) webView!! else loadingWebView!!

        imageWebView = view!!.findViewById(R.id.imageWebView)

        val webViewPicture = wView.capturePicture()
        // The bitmap matches the WebView's current size; Bitmap.createBitmap throws if the width
        // or height is zero, as it is before layout.
        val bitmap = Bitmap.createBitmap(wView.getWidth(), wView.getHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        webViewPicture.draw(canvas)

        imageWebView!!.setImageBitmap(bitmap)
        imageWebView!!.visibility = View.VISIBLE

        imageButtonContainer = view!!.findViewById(R.id.imageButtonContainer)

        // The drawing cache is enabled only long enough to copy it. Bitmap.createBitmap makes the
        // copy, which stays valid after the cache is turned off.
        buttonMenuContainer!!.isDrawingCacheEnabled = true
        var bitMap = Bitmap.createBitmap(buttonMenuContainer.drawingCache)
        buttonMenuContainer.isDrawingCacheEnabled = false

        imageButtonContainer!!.setImageBitmap(bitMap)
        imageButtonContainer!!.visibility = View.VISIBLE
    }

    /**
     * Gives the active style to the button at index and the inactive style to all others. A null
     * index, or one such as 99 that matches no button, leaves every button inactive.
     */
    private fun SetActiveButton(index: Int?) {
        for(i in 0..(menuButtonList.size - 1)) {
            if(index == null || i != index)
            {
                if (isDarkMode) menuButtonList[i].setBackgroundResource(R.color.nonactive_menu_button_dark_mode)
                else menuButtonList[i].setBackgroundResource(R.color.nonactive_menu_button_light_mode)
            }
            else {
                if(isDarkMode) menuButtonList[i].setBackgroundResource(R.drawable.agate_button_active_background_color)
                else menuButtonList[i].setBackgroundResource(R.color.active_menu_button_light_mode)
            }
        }
    }

    /**
     * Shows the bundled loading page in loadingWebView, then configures the orientation's WebView
     * and loads urlIndex through a new TopazWebViewClient. The client receives the loading view
     * and a shared flag box, so it can switch between the two views.
     */
    fun SetWebView(urlIndex: String?, index: Int?) {
        webProfileIndex = urlIndex

        activeButtonMenuIndex = index

        val loadingWebView = viewFragment!!.findViewById<WebView>(R.id.loadingWebView)
        loadingWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        loadingWebView.loadUrl("file:///android_asset/loading-agate.html")

        val currentWindowWebView: WebView = if( screenOrientation!! == Configuration.ORIENTATION_PORTRAIT )
            viewFragment!!.findViewById(R.id.webView1)
        else
            viewFragment!!.findViewById(R.id.webViewLandscape)

        val webSettings = currentWindowWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheEnabled(false)
        // Caching is off, both for app cache and for HTTP loads, so each menu page is fetched
        // fresh.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.userAgentString = "TopazWebView/$sdkVersion (Android $osVersion)"

        // Falls back to the text "NO TOKEN" when no token is stored, so the header entry is always
        // present.
        tokenLogin = tokenSharedPref!!.getString(TOKEN_PREF_NAME, "NO TOKEN");
        tokenHashMap.put(tokenKey, tokenLogin!!)

        // A mutable boolean box passed to the client; changes made through that reference are seen
        // by anyone holding the same box.
        var isLoading = Ref.BooleanRef()
        isLoading.element = true;

        val client = TopazWebViewClient(this, currentWindowWebView, urlIndex!!, isLoading, loadingWebView)
        currentWindowWebView.webViewClient = client
        // The token header map is sent only for URLs the client reports as hub hosts; any other
        // URL loads without the extra headers.
        if (client.isHubHost(urlIndex)) currentWindowWebView.loadUrl(urlIndex, tokenHashMap) else currentWindowWebView.loadUrl(urlIndex)
    }

    override fun onDetach() {
        super.onDetach()

        // Unregisters the receiver that Initialize registered; both references must be set.
        if (thisFragmentActivity != null && connectivityStatusReceiver != null) {
            thisFragmentActivity!!.unregisterReceiver(connectivityStatusReceiver)
        }
    }

    /**
     * Hides the panel with INVISIBLE, not GONE, so its layout is kept for restoring. It adds a
     * full-screen transparent container on top of the activity content, holding a hidden trash
     * button and a floating button.
     */
    fun MinimizeOverlay() {
        if (isOpen == true && isMinimize == false) {
            isMinimize = true
            viewFragment!!.visibility = View.INVISIBLE

            fabLayoutContainer = FrameLayout(thisFragmentActivity!!.applicationContext)
            fabLayoutContainer!!.setBackgroundColor(Color.TRANSPARENT);
            layoutActivity!!.addView(fabLayoutContainer);

            // Layout params exist only after the view is added to its parent, which is why they
            // are read and changed after addView.
            var layoutParam = fabLayoutContainer!!.layoutParams;
            layoutParam.height = FrameLayout.LayoutParams.MATCH_PARENT
            layoutParam.width = FrameLayout.LayoutParams.MATCH_PARENT
            fabLayoutContainer!!.layoutParams = layoutParam

            var trashButtonX: Float
            var trashButtonY: Float

            floatingTrashButton = ImageButton(thisFragmentActivity!!)
            floatingTrashButton!!.setImageResource(R.drawable.agate_widgets_delete)
            floatingTrashButton!!.scaleType = ImageView.ScaleType.CENTER_INSIDE;
            floatingTrashButton!!.setBackgroundResource(R.drawable.agate_button_circle_shape)
            fabLayoutContainer!!.addView(floatingTrashButton)
            var layoutParamTrash = floatingTrashButton!!.layoutParams;
            // The trash button starts hidden; its position is set up front so it can later appear
            // at the right place.
            floatingTrashButton!!.visibility = View.GONE

            layoutParamTrash.height = dpToPxConverter.DpToPx(50)
            layoutParamTrash.width = dpToPxConverter.DpToPx(50)
            floatingTrashButton!!.layoutParams = layoutParamTrash

            // Set Start TrashButton Position
            if (screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait centres the button horizontally: DpToPx(25) is half the DpToPx(50) size
                // set above. Its top edge sits DpToPx(100) above the bottom.
                trashButtonX = layoutActivity!!.width / 2f - dpToPxConverter.DpToPx(25)
                trashButtonY = layoutActivity!!.height.toFloat() - dpToPxConverter.DpToPx(100)
            } else {
                // Landscape mirrors this: DpToPx(100) in from the right edge and centred
                // vertically.
                trashButtonX = layoutActivity!!.width.toFloat() - dpToPxConverter.DpToPx(100)
                trashButtonY = layoutActivity!!.height / 2f - dpToPxConverter.DpToPx(25)
            }

            // Set Position
            floatingTrashButton!!.x = trashButtonX
            floatingTrashButton!!.y = trashButtonY

            // Set OnClick Event
            floatingTrashButton!!.setOnClickListener {
                // Closes the overlay, then hides both floating buttons.
                CloseOverlay()
                floatingActionButton!!.visibility = View.GONE
                floatingTrashButton!!.visibility = View.GONE
            }

            floatingActionButton = ImageButton(thisFragmentActivity!!)
            floatingActionButton!!.setImageResource(R.drawable.agate_widgets_topazicon2)
            floatingActionButton!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            floatingActionButton!!.setBackgroundResource(R.drawable.agate_button_circle_shape)
            fabLayoutContainer!!.addView(floatingActionButton)
            val layoutParamFAB = floatingActionButton!!.layoutParams

            layoutParamFAB.height = dpToPxConverter.DpToPx(65)
            layoutParamFAB.width = dpToPxConverter.DpToPx(65)
            floatingActionButton!!.layoutParams = layoutParamFAB
            // Starts at one eighth of the width, centred vertically. It then animates over 200 ms
            // to x = DpToPx(-32), about half of the 65 size, so the button sits partly off the
            // left edge at half opacity.
            floatingActionButton!!.setX(layoutActivity!!.width / 8f)
            floatingActionButton!!.y =
                layoutActivity!!.height / 2f - floatingActionButton!!.layoutParams.height / 2f

            floatingActionButton!!.animate().x(dpToPxConverter.DpToPx(-32).toFloat()).setDuration(200).start()
            floatingActionButton!!.animate().y(layoutActivity!!.height / 2f - floatingActionButton!!.layoutParams.height / 2f).setDuration(200).start()
            floatingActionButton!!.animate().alpha(0.5f).setDuration(200).start()

            // Set Float Button Drag Method
            val floatingActionButtonListener = FloatingActionButtonListener(
                this,
                thisFragmentActivity,
                fabLayoutContainer,
                layoutActivity,
                this.view,
                floatingActionButton,
                floatingTrashButton,
                menuButtonList)

            // Initialize Properties
            floatingActionButtonListener.activity = thisFragmentActivity

            // Set OnTouch Listener for Floating Action Button
            floatingActionButton!!.setOnTouchListener(floatingActionButtonListener)

            unitySendMessageListener.OnOverlayIsMinimized()
            Log.d(TAG_OVERLAY, "Overlay is minimized.")
        } else {
            Log.d(TAG_OVERLAY, "Overlay is not opened or is already minimized.")
        }
    }

    /**
     * Clears all three state flags, then removes whatever is currently the last child of the
     * content frame; after MinimizeOverlay that child is the floating button container.
     */
    fun CloseOverlay() {
        if (isOpen == true) {
            isMinimize = false
            isOpen = false
            isTransparent = false

            layoutActivity!!.removeViewAt(layoutActivity!!.childCount - 1)

            // On API 24 and later, commitNow detaches synchronously. Older versions use commit,
            // which only schedules the detach, so it may still be pending when the lines below
            // run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                thisFragmentActivity!!.fragmentManager.beginTransaction()
                    .detach(this)
                    .commitNow()
            else
                thisFragmentActivity!!.fragmentManager.beginTransaction()
                    .detach(this)
                    .commit();

            menuButtonList.clear()

            // Resets the seek bar on the retained view so the next open starts from progress 100.
            val seekBarTransparency = viewFragment!!.findViewById<SeekBar>(R.id.seekBarTransparency)
            seekBarTransparency.progress = 100;

            unitySendMessageListener.OnOverlayIsClosed()
            Log.d(TAG_OVERLAY, "Overlay is closed.")
        }
    }

    /**
     * Runs CheckMenuUpdate off the main thread, using the first activity argument and the
     * self-update URL built from baseUriState.
     */
    inner class GetOverlayMenuAsyncTask : AsyncTask<Activity?, Void?, Void?>() {
        override fun doInBackground(vararg param: Activity?): Void? {
            CheckMenuUpdate(
                param[0],
                urlBuilder.SelfUpdateUrl(baseUriState!!).toString()
            )
            return null
        }
    }

    /**
     * Same as above, but for the game-specific override URL, which is built from baseUriState and
     * gameId.
     */
    inner class GetOverrideOverlayMenuAsyncTask : AsyncTask<Activity, Void, Void>() {
        override fun doInBackground(vararg param: Activity?): Void? {
            CheckOverrideMenuUpdate(
                param[0],
                urlBuilder.MenuOverrideUrl(baseUriState!!, gameId).toString()
            )
            return null
        }
    }

    /**
     * Makes a blocking OkHttp call, so it must run off the main thread, as in
     * GetOverlayMenuAsyncTask. Any failure in the request, the JSON parsing or the version check
     * is caught by the outer handler and only printed.
     */
    fun CheckMenuUpdate(activity: Activity?, url: String?) {
        hasCheckMenuUpdate = true

        val client = OkHttpClient.Builder().build()
        val request = Request.Builder().url(url!!).build()

        try {
            val response = client.newCall(request).execute()
            val jsonData = response.body()!!.string()

            mMenuDataJson = JSONObject(jsonData)
            // Read with get() and converted to text below, so the version may be a JSON string or
            // a number.
            val jsonNewMenuVersion: Any = mMenuDataJson!!.get("version")

            // Saving JSON File to New Location
            val menuDataJsonDirectory = "" + activity!!.application.filesDir.absolutePath + "/menuData"
            val menuDataJsonFile = File("$menuDataJsonDirectory/menu_data.json")
            val menuDataDir = File(menuDataJsonDirectory)

            // Make Directory
            if (!menuDataDir.exists())
                // mkdir creates only the last folder; filesDir already exists for the app.
                menuDataDir.mkdir()

            // Make File, if not exists
            if (!menuDataJsonFile.exists()) {
                try {
                    menuDataJsonFile.createNewFile()

                    // Opened in append mode on a freshly created empty file, so the file holds
                    // exactly the payload plus one trailing newline.
                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    // ImplementNewMenuUpdates reads through SavedMenuFile, which prefers the
                    // override file, so when an override exists the new lists are built from it
                    // and not from the file just written.
                    ImplementNewMenuUpdates(activity)

                    Log.d(TAG, "CheckMenuUpdate - menuDataJsonFile Not Exist. Creating the new one.")
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            else {
                val savedJsonData = menuDataJsonFile.readText(Charsets.UTF_8)
                val jsonOldMenuVersion = JSONObject(savedJsonData).getString("version").toString()

                // The versions are compared numerically, part by part, after splitting on dots:
                // saved 1.1.9 against new 1.1.10 replaces the file, because 10 > 9. Equal or lower
                // versions keep the old file.
                val currentVersionText = jsonOldMenuVersion.split(".")
                val newVersionText = jsonNewMenuVersion.toString().split(".")

                // Check Major Changes
                if (newVersionText[0].toInt() > currentVersionText[0].toInt()) {
                    // The file is deleted and recreated so the append below writes the new payload
                    // alone.
                    menuDataJsonFile.delete()
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                }
                // Check Minor Changes
                else if (newVersionText[0].toInt() == currentVersionText[0].toInt() && newVersionText[1].toInt() > currentVersionText[1].toInt()) {
                    menuDataJsonFile.delete()
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                }
                // Check Patch Changes
                else if (newVersionText[0].toInt() == currentVersionText[0].toInt() && newVersionText[1].toInt() == currentVersionText[1].toInt() &&
                    newVersionText[2].toInt() > currentVersionText[2].toInt()) {
                    menuDataJsonFile.delete()
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                } else {
                    Log.d(TAG, "CheckMenuUpdate - there is no update on new JSON file.")
                }

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Same flow as CheckMenuUpdate, but it writes menu_override_data.json. After a successful
     * save, SavedMenuFile returns this file in place of the generic one.
     */
    fun CheckOverrideMenuUpdate(activity: Activity?, url: String?) {
        hasCheckMenuUpdate = true

        val client = OkHttpClient.Builder().build()
        val request = Request.Builder().url(url!!).build()

        try {
            val response = client.newCall(request).execute()
            val jsonData = response.body()!!.string()

            mMenuDataJson = JSONObject(jsonData)
            val jsonNewMenuVersion: Any = mMenuDataJson!!.get("version")

            // Saving JSON File to New Location
            val menuDataJsonDirectory = "" + activity!!.application.filesDir.absolutePath + "/menuData"
            // Once this file exists, every later menu load reads it in place of menu_data.json.
            val menuDataJsonFile = File("$menuDataJsonDirectory/menu_override_data.json")
            val menuDataDir = File(menuDataJsonDirectory)

            // Make Directory
            if (!menuDataDir.exists())
                menuDataDir.mkdir()

            // Make File, if not exists
            if (!menuDataJsonFile.exists()) {
                try {
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)

                    Log.d(TAG, "CheckMenuUpdate - menuDataJsonFile Not Exist. Creating the new one.")
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            else {
                val savedJsonData = menuDataJsonFile.readText(Charsets.UTF_8)
                val jsonOldMenuVersion = JSONObject(savedJsonData).getString("version").toString()

                val currentVersionText = jsonOldMenuVersion.split(".")
                val newVersionText = jsonNewMenuVersion.toString().split(".")

                // Check Major Changes
                if (newVersionText[0].toInt() > currentVersionText[0].toInt()) {
                    menuDataJsonFile.delete()
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                }
                // Check Minor Changes
                else if (newVersionText[0].toInt() == currentVersionText[0].toInt() && newVersionText[1].toInt() > currentVersionText[1].toInt()) {
                    menuDataJsonFile.delete()
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                }
                // Check Patch Changes
                else if (newVersionText[0].toInt() == currentVersionText[0].toInt() && newVersionText[1].toInt() == currentVersionText[1].toInt() &&
                    newVersionText[2].toInt() > currentVersionText[2].toInt()) {
                    menuDataJsonFile.delete()
                    menuDataJsonFile.createNewFile()

                    val fileWriter = FileWriter(menuDataJsonFile, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(jsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()

                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                } else {
                    Log.d(TAG, "CheckMenuUpdate - there is no update on new JSON file.")
                }

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Canonical paths collapse "..". For example, folder /x/icon with alias "../a" resolves to
     * /x/a.png, which does not start with "/x/icon/", so null is returned. Appending the separator
     * also rejects a sibling folder such as /x/icon2.
     */
    private fun resolveIconFile(folder: String, alias: String): File? {
        val base = File(folder).canonicalFile
        val file = File(base, "$alias.png").canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    // The game's menu override, once saved, is the menu shown in place of the generic one.
    private fun SavedMenuFile(activity: Activity): File {
        val menuDataJsonDirectory = "" + activity.application.filesDir.absolutePath + "/menuData"
        val overrideFile = File("$menuDataJsonDirectory/menu_override_data.json")
        // Returns a path even when neither file exists; callers either check exists() first or
        // fail when reading.
        return if (overrideFile.exists()) overrideFile else File("$menuDataJsonDirectory/menu_data.json")
    }

    /**
     * Clears all three saved lists together to keep them equal in length.
     */
    private fun ClearSavedMenuList() {
        savedMenuAliasList.clear()
        savedMenuIconsList.clear()
        savedMenuUrlList.clear()
    }

    /**
     * Re-reads the saved menu JSON and, for each item not filtered out, downloads its icon
     * synchronously and saves it as a PNG. It then reads the icon back from disk into the new
     * lists. Called from the check methods on a background thread.
     */
    private fun ImplementNewMenuUpdates(activity: Activity?) {
        try {
            newMenuAliasList.clear()
            newMenuIconsList.clear()
            newMenuUrlList.clear()
            var menuJsonFile = SavedMenuFile(activity!!)
            // Reads through SavedMenuFile, so it uses the override file when one exists.
            var jsonData: String = menuJsonFile.bufferedReader().use { br -> br.readText() }
            var currentMenuList = JSONObject(jsonData)
            var objectsArray: JSONArray

            objectsArray = currentMenuList.getJSONArray("menu")

            for (index in 0 until objectsArray.length()) {
                val menuItem = objectsArray.getJSONObject(index)

                // GuardClause MoreGames & Profile Menu
                if(menuItem.getString("alias") == "moregames" || menuItem.getString("alias") == "profile" || menuItem.getString("alias") == "agate_more_games" || menuItem.getString("alias") == "agate_navigation_profile2") continue

                // Get Icon
                var bitmap: Bitmap? = null

                // Download icon
                val client = OkHttpClient.Builder().build()
                // One blocking request per menu item; a failed response leaves bitmap null.
                val request = Request.Builder().url(menuItem.getString("icon")).build()

                try {
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        try {
                            bitmap = BitmapFactory.decodeStream(response.body()!!.byteStream())
                        }
                        catch (err: Exception) {
                            err.printStackTrace()
                        }
                    }

                    var folder = activity.application.filesDir.absolutePath + "/icon"

                    val folderDirectory = File(folder)
                    if (!folderDirectory.exists()) {
                        folderDirectory.mkdir()
                    }

                    // Save Icon
                    try {
                        val file = resolveIconFile(folder, menuItem.getString("alias"))
                            ?: throw IOException("Invalid icon alias: " + menuItem.getString("alias"))
                        // With no decoded bitmap, nothing is written, and any previous icon file
                        // for this alias stays on disk.
                        if (bitmap == null) throw IOException("Icon not downloaded: " + menuItem.getString("alias"))
                        val fileOutputStream = FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 does not change the output.
                        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    catch (err: Exception) {
                        err.printStackTrace()
                    }
                    // Add all menu values into new menu lists
                    finally {
                        // Runs whether or not the save succeeded, so a previously stored icon is
                        // reused. If no file exists, FileInputStream throws, the per-item catch
                        // swallows it, and the item is left out of all three lists, keeping them
                        // aligned.
                        val iconPath = resolveIconFile(folder, menuItem.getString("alias"))
                            ?: throw IOException("Invalid icon alias: " + menuItem.getString("alias"))
                        val bmp = FileInputStream(iconPath).use { BitmapFactory.decodeStream(it) }
                        newMenuAliasList.add(menuItem.getString("alias"))
                        newMenuIconsList.add(bmp)
                        // The menu URL is the url.potrait value followed by "?gameId=" and the
                        // game id; a URL that already carries a query gets a second "?".
                        newMenuUrlList.add(menuItem.getJSONObject("url").getString("potrait") + "?gameId=" + gameId)
                        Log.d(TAG, "ImplementNewMenuUpdates - add icon done")
                    }
                }
                catch (err: Exception) {
                    err.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Set even when reading the menu fails, so onCreateView may then use new lists that
            // are empty or partly filled.
            hasDownloadedNewMenuDataFile = true;
        }
    }

    /**
     * Builds the saved lists from the stored JSON using icons already on disk. Items without an
     * icon file are left out this time, and a background download is started so a later load can
     * include them.
     */
    private fun ImplementSavedMenuFile() {
        ClearSavedMenuList()

        var menuJsonFile = SavedMenuFile(thisFragmentActivity!!)
        var jsonData: String = menuJsonFile.bufferedReader().use { br -> br.readText() }
        var currentMenuList = JSONObject(jsonData)
        var objectsArray: JSONArray

        objectsArray = currentMenuList.getJSONArray("menu")

        for (index in 0 until objectsArray.length()) {
            val menuItem = objectsArray.getJSONObject(index)

            // GuardClause MoreGames & Profile Menu
            if(menuItem.getString("alias") == "agate_more_games" ||
                menuItem.getString("alias") == "agate_navigation_profile2" ||
                menuItem.getString("alias") == "moregames" ||
                menuItem.getString("alias") == "profile")
                continue

            // A null result, for an alias that escapes the icon folder, is treated the same as a
            // missing file.
            val file = resolveIconFile("" + thisFragmentActivity!!.application.filesDir.absolutePath + "/icon", menuItem.getString("alias"))

            if(file != null && file.exists()) {
                val bmp = FileInputStream(file).use { BitmapFactory.decodeStream(it) }
                savedMenuAliasList.add(menuItem.getString("alias"))
                savedMenuIconsList.add(bmp)
                savedMenuUrlList.add(menuItem.getJSONObject("url").getString("potrait") + "?gameId=" + gameId)
                Log.d(TAG, "ImplementSavedMenuFile - add icon done")
            }
            else {
                val missingAlias = menuItem.getString("alias")
                // Each missing icon starts its own task; the task saves the file but does not add
                // the item to the lists in use.
                GetMissingIconAsyncTask().execute(missingAlias)
                Log.d(TAG, "ImplementSavedMenuFile - icon not found")
            }
        }

    }

    /**
     * Re-reads the saved menu JSON, downloads the icon of every item whose alias equals the first
     * argument and saves it as a PNG under the icon folder; all failures are printed and ignored.
     */
    inner class GetMissingIconAsyncTask: AsyncTask<String?, Void?, Void?>() {
        override fun doInBackground(vararg param: String?): Void? {
            try {
                var menuJsonFile = SavedMenuFile(thisFragmentActivity!!)
                var jsonData: String = menuJsonFile.bufferedReader().use{br -> br.readText()}
                var currentMenuList = JSONObject(jsonData)

                val objectsArray: JSONArray = currentMenuList.getJSONArray("menu")

                for (index in 0 until objectsArray.length()) {
                    val menuItem: JSONObject = objectsArray.getJSONObject(index)

                    if(menuItem.getString("alias") == param[0]) {
                        // Get Icon
                        var bitmap: Bitmap? = null

                        // Download icon
                        val client = OkHttpClient.Builder().build()
                        val request = Request.Builder().url(menuItem.getString("icon")).build()

                        try {
                            val response = client.newCall(request).execute()

                            if (response.isSuccessful) {
                                try {
                                    bitmap = BitmapFactory.decodeStream(response.body()!!.byteStream())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            val folder = "" + thisFragmentActivity!!.application.filesDir.absolutePath + "/icon"

                            // Save Icon
                            try {
                                val folderDirectory = File(folder)
                                if (!folderDirectory.exists())
                                    // Created here as well, because this task may run before any
                                    // other code has made the icon folder.
                                    folderDirectory.mkdir()

                                try {
                                    val file = resolveIconFile(folder, menuItem.getString("alias"))
                                        ?: throw IOException("Invalid icon alias: " + menuItem.getString("alias"))
                                    // A failed download writes no file, so the item stays missing
                                    // until a later load starts another attempt.
                                    if (bitmap == null) throw IOException("Icon not downloaded: " + menuItem.getString("alias"))
                                    val fileOutputStream:FileOutputStream = FileOutputStream(file);
                                    bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                } catch (e:Exception) {
                                    e.printStackTrace()
                                }
                            } catch (e:Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e:Exception) {
                e.printStackTrace()
            }

            return null
        }
    }

    /**
     * Loads the menu bundled as a raw resource. Each item's icon value is looked up as a drawable
     * resource name in the app package, so only icons shipped with the app can appear.
     */
    private fun ImplementDefaultMenu() {
        val myJson = thisFragmentActivity!!.resources.openRawResource(R.raw.default_menu_data)
        val source = Okio.buffer(Okio.source(myJson))

        val readJsonData: String = source.readString(Charset.forName("UTF-8"))
        val currentMenuList = JSONObject(readJsonData)
        var objectsArray: JSONArray

        objectsArray = currentMenuList.getJSONArray("menu")

        for (index in 0 until objectsArray.length()) {
            val menuItem: JSONObject = objectsArray.getJSONObject(index)

            // GuardClause MoreGames & Profile Menu
            if(menuItem.getString("alias") == "agate_more_games" ||
                    menuItem.getString("alias") == "agate_navigation_profile2" ||
                    menuItem.getString("alias") == "moregames" ||
                    menuItem.getString("alias") == "profile")
                // Four aliases are always skipped, the same set the other menu loaders filter out.
                continue

            savedMenuAliasList.add(menuItem.getString("alias"))

            // getIdentifier returns 0 when no drawable has that name.
            val pathId: Int = thisFragmentActivity!!.resources.getIdentifier(menuItem.getString("icon"), "drawable", thisFragmentActivity!!.packageName)
            val bmp: Bitmap = BitmapFactory.decodeResource(contextActivity!!.resources, pathId)

            savedMenuIconsList.add(bmp)
            savedMenuUrlList.add(menuItem.getJSONObject("url").getString("potrait") + "?gameId=" + gameId)
        }
    }

    /**
     * Parses newsCategories into models and builds the list view and adapter only when there is at
     * least one category. The dialog is rebuilt either way, showing the list or a fixed message. A
     * null argument changes nothing, and a JSON error skips the dialog rebuild.
     */
    fun SetPopUpJson(popUpMenuJsonString: String?) {
        if(popUpMenuJsonString != null) {
            try {
                val popUpMenuJson = JSONObject(popUpMenuJsonString)
                mPopUpMenuJson = popUpMenuJson

                // getJSONArray throws when the key is absent, so a payload without newsCategories
                // goes to the outer catch and leaves the previous dialog in place.
                val newsArray: JSONArray? = mPopUpMenuJson?.getJSONArray("newsCategories")

                if (newsArray!!.length() > 0) {
                    isAnyCategoryPopupMenu = true

                    // Cleared before refilling so the adapter, which is given this same list,
                    // shows only the latest categories.
                    popUpModelArrayList.clear() // Clear List Category

                    for (i in 0 until newsArray.length()) {
                        val category: JSONObject = newsArray.getJSONObject(i)

                        // The model receives the raw category object, and its fields are also set
                        // one by one below from the same keys.
                        val popUpMenuModel = PopUpMenuModel(category)

                        popUpMenuModel.setName(category.getString("name"))
                        popUpMenuModel.setGameId(category.getString("gameID"))
                        popUpMenuModel.setId(category.getInt("id"))
                        popUpMenuModel.setCreateDate(category.getString("createDate"))
                        popUpMenuModel.setUpdateDate(category.getString("updateDate"))

                        // Add the category into array list
                        popUpModelArrayList.add(popUpMenuModel)
                    }

                    popUpMenuAdapter = PopUpMenuAdapter(contextActivity!!, popUpModelArrayList)

                    // Inflate our custom view for alert dialog
                    val inflater: LayoutInflater = LayoutInflater.from(contextActivity)
                    viewPopUpMenu = inflater.inflate(R.layout.v_dialog_popup, null, false)

                    listView = viewPopUpMenu!!.findViewById(R.id.lv_menu)

                    // At last set adapter
                    listView!!.adapter = popUpMenuAdapter
                    // openMenuListener is a property initialized when the fragment is constructed,
                    // so it is already set when SetPopUpJson runs.
                    listView!!.onItemClickListener = openMenuListener

                } else {
                    isAnyCategoryPopupMenu = false
                }

                // Popup Menu Settings
                try {
                    // Uses the stored activity; the dialog is created here but shown elsewhere.
                    dialogBuilder = AlertDialog.Builder(thisFragmentActivity)
                    dialogBuilder!!.setTitle("News Category")
                    dialogBuilder!!.setIcon(R.drawable.ic_news_black_24dp)
                    dialogBuilder!!.setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }

                    if(isAnyCategoryPopupMenu) {
                        dialogBuilder!!.setView(viewPopUpMenu)
                    }
                    else dialogBuilder!!.setMessage("No category menu available.")

                    popUpMenuDialog = dialogBuilder!!.create()
                } catch (e: Exception) {
                    Log.d(TAG, e.printStackTrace().toString())
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Builds the popup page URL from the chosen category's name, loads it with index 99 (no menu
     * button is highlighted) and closes the dialog.
     */
    private var openMenuListener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(adapterView: AdapterView<*>?, view: View?, index: Int, id: Long) {
            val popUpTitle = popUpMenuAdapter!!.getItem(index).getName()
            SetWebView(urlBuilder.BaseUrlForPopUpMenu(baseUriState!!, gameId, popUpTitle!!), 99)

            popUpMenuDialog!!.dismiss()
        }
    }

    /**
     * Returns 2 for minimized, 1 for open, 0 for closed. Minimized is checked first because a
     * minimized overlay still has isOpen true.
     */
    fun CheckOverlayStatus(): Int {
        if (isMinimize) return 2 // if Overlay is minimized
        else if (isOpen) return 1 // if Overlay is opened
        else if (!isOpen) return 0  // if Overlay is closed
        else return -1; // If Overlay has error
    }

    /**
     * Stays true while minimized, since only CloseOverlay clears isOpen.
     */
    fun CheckIfOverlayIsOpen(): Boolean {
        return isOpen
    }
}
