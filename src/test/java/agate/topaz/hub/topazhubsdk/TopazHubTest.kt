/*
 * Tests the hub overlay through TopazHubUnityWrapper against HubContentStandIn, served by
 * StandInServer. setUp resets the server's static lists and versions. start creates a new activity
 * and wrapper while the app's files and preferences stay, so a test can act out later starts of
 * the game. Checks read the TopazHubMainView fragment by its tag and look at the URL and headers
 * last loaded into its WebView, the highlighted tabs, Unity messages, and the files the menu
 * self-update writes. Idling the main looper after each call lets posted UI work and the
 * connectivity receiver run.
 */
package agate.topaz.hub.topazhubsdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Picture
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowWebView
import standin.HubContentStandIn
import standin.StandInServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TopazHubTest {
    private lateinit var activity: Activity
    private lateinit var wrapper: TopazHubUnityWrapper
    /**
     * Expected portrait URLs of the first two tabs for this game ID before any menu update.
     */
    private val home = "https://portal.studio.example/en/Home?gameId=agt.test"
    private val news = "https://portal.studio.example/en/News?gameId=agt.test"

    @Before
    fun setUp() {
        StandInServer.start()
        // AsyncTasks run on the calling thread, so downloads finish within the call that starts
        // them.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        UnityPlayer.messages.clear()
        HubContentStandIn.requests.clear()
        HubContentStandIn.categories.clear()
        // Menu and override settings are static on HubContentStandIn, so each test starts at
        // version 1.0.0 with three menu aliases.
        HubContentStandIn.menuVersion = "1.0.0"
        HubContentStandIn.menuAliases.apply { clear(); addAll(listOf("home", "news", "events")) }
        HubContentStandIn.overrideVersion = "1.0.0"
        HubContentStandIn.overrideAliases.clear() // no override unless a test gives one
        HubContentStandIn.missingIcons.clear()
        start()
    }

    /** A new start of the game: new activity, new wrapper (and hub); app files and preferences stay. */
    private fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        wrapper = TopazHubUnityWrapper()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun init(gameId: String = "agt.test") {
        wrapper.Init(activity, activity, arrayOf("en"), arrayOf("English"), "en", "true", "STAG", gameId, "Test Game")
        idle()
    }

    private fun show(call: () -> Unit = { wrapper.ShowOverlay() }) {
        call()
        // Advances one second of looper time so that delayed layout and page loads are done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun hub() = activity.fragmentManager.findFragmentByTag("TOPAZFRAGMENT") as TopazHubMainView
    private fun <T : View> view(id: Int): T = hub().view!!.findViewById(id)
    private fun page() = shadowOf(view<WebView>(R.id.webView1))
    private fun tabs() = view<ViewGroup>(R.id.button_container)
    /**
     * A tab counts as active when its background is a GradientDrawable.
     */
    private fun activeTabs() = (0 until tabs().childCount).filter { tabs().getChildAt(it).background is GradientDrawable }
    /**
     * True only for a message whose parameter is empty, that is exactly "TopazObject|method|".
     */
    private fun sent(method: String) = UnityPlayer.messages.contains("TopazObject|$method|")
    private fun files(path: String) = File(activity.filesDir, path)

    @Test
    fun initBuildsDefaultMenuOnFreshInstallAndSavedMenuLater() {
        init()
        assertTrue(sent("InternalOnInitializedHub"))
        assertTrue(UnityPlayer.messages.contains("TopazObject|OnInitializeHub|true"))
        // Init registers a ConnectivityStatusReceiver on the application; its broadcasts drive the
        // menu self-update tested later.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .any { it.broadcastReceiver is ConnectivityStatusReceiver })
        assertTrue(HubContentStandIn.requests.contains("/News/GetCategoryByGameId"))
        show()
        // With no saved menu file, the hub shows two tabs and opens on home.
        assertEquals(2, tabs().childCount)
        assertEquals(home, page().lastLoadedUrl)

        // A saved menu file (as the self-update leaves it) is used on the next start.
        files("menuData").mkdirs()
        // The saved menu has three entries, one of them with alias profile; after the restart only
        // two tabs appear.
        files("menuData/menu_data.json").writeText("""{"version":"1.0.0","menu":[
            {"alias":"a","icon":"x","url":{"potrait":"https://portal.studio.example/a"}},
            {"alias":"profile","icon":"x","url":{"potrait":"https://portal.studio.example/p"}},
            {"alias":"b","icon":"x","url":{"potrait":"https://portal.studio.example/b"}}]}""")
        files("icon").mkdirs()
        // Icons are written only for a and b.
        for (alias in listOf("a", "b")) files("icon/$alias.png").writeBytes(
            activity.resources.openRawResource(R.drawable.agate_menu_home).readBytes())
        start()
        init()
        show()
        assertEquals(2, tabs().childCount)
        // The first entry's URL gets ?gameId= and the game's ID appended.
        assertEquals("https://portal.studio.example/a?gameId=agt.test", page().lastLoadedUrl)
    }

    @Test
    fun showFormsOpenTheRightTabWithTheStoredToken() {
        init()
        wrapper.InjectAgateAccessToken("token-1", "user-1")
        show()
        assertTrue(sent("InternalOnOpenOverlay"))
        assertEquals(home, page().lastLoadedUrl)
        // The stored token goes out as the Authorization header as it is, with no prefix.
        assertEquals("token-1", page().lastAdditionalHttpHeaders["Authorization"])
        assertEquals(listOf(0), activeTabs())

        show { wrapper.ShowOverlayByIndex("1") }
        assertEquals(news, page().lastLoadedUrl)
        assertEquals("token-1", page().lastAdditionalHttpHeaders["Authorization"])
        assertEquals(listOf(1), activeTabs())

        show { wrapper.ShowOverlayByTabAlias("home") }
        assertEquals(home, page().lastLoadedUrl)
        show { wrapper.ShowOverlayByIndex("7") } // past the menu: first tab
        assertEquals(home, page().lastLoadedUrl)

        // +land switches to landscape: the page loads into webViewLandscape and the tab count
        // stays two.
        RuntimeEnvironment.setQualifiers("+land")
        show { wrapper.ShowOverlayByTabAlias("news") }
        assertEquals(news, shadowOf(view<WebView>(R.id.webViewLandscape)).lastLoadedUrl)
        assertEquals(2, tabs().childCount)
    }

    @Test
    fun tabInfoAndChannelButtons() {
        init()
        show()
        tabs().getChildAt(1).performClick()
        assertEquals(news, page().lastLoadedUrl)
        assertEquals(listOf(1), activeTabs())
        view<View>(R.id.btnInfo).performClick()
        assertEquals("https://wikipedia.org", page().lastLoadedUrl)
        assertNull(page().lastAdditionalHttpHeaders?.get("Authorization")) // the token only goes to studio.example
        (page().webViewClient as TopazWebViewClient).shouldOverrideUrlLoading(view(R.id.webView1), "topaz://contact-us-email")
        assertEquals("https://wikipedia.org", page().lastLoadedUrl)
        assertNull(page().lastAdditionalHttpHeaders?.get("Authorization"))
        view<View>(R.id.btnChannel).performClick()
        val popup = ShadowDialog.getLatestDialog()
        // The channel button opens a dialog showing the game name given to Init.
        assertTrue(popup.isShowing)
        assertEquals("Test Game", popup.findViewById<TextView>(R.id.notify).text.toString())
    }

    @Test
    fun pageLinksThroughTopazWebViewClient() {
        HubContentStandIn.categories["agt.test"] = listOf("Update")
        init()
        wrapper.InjectAgateAccessToken("token-1", "user-1")
        show()
        val web = view<WebView>(R.id.webView1)
        val client = page().webViewClient as TopazWebViewClient

        // A studio.example link is handled by the client (true) and reloaded with the token
        // header. An outside link is loaded without it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://portal.studio.example/en/Shop"))
        assertEquals("token-1", page().lastAdditionalHttpHeaders["Authorization"])
        client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page")
        assertEquals("https://elsewhere.example/page", page().lastLoadedUrl)
        assertNull(page().lastAdditionalHttpHeaders?.get("Authorization"))

        // setCanGoBack(true) lets the browser-back link reach goBack, which is counted once.
        page().setCanGoBack(true)
        client.shouldOverrideUrlLoading(web, "topaz://browser-back")
        assertEquals(1, page().goBackInvocations)
        client.shouldOverrideUrlLoading(web, "topaz://show-game-category")
        assertTrue(hub().popUpMenuDialog!!.isShowing)

        client.shouldOverrideUrlLoading(web, "topaz://contact-us-email")
        assertEquals(home, page().lastLoadedUrl)
        // The contact link starts a chooser wrapping a mailto intent. Its subject carries the game
        // name and its body the user ID injected above.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString()
        assertTrue(mail, mail.startsWith("mailto:cs@studio.example?cc=&subject=Example%20Studio%20Customer%20Service%20-%20Test%20Game"))
        assertTrue(mail, mail.contains("User%20ID%20%3A%20user-1"))

        // The target is taken from the url parameter, decoded, given an https scheme and opened
        // with an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "https://portal.studio.example/open-url-on-browser?url=example.org%2Fnews")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org/news", browser.data.toString())

        val loading = view<View>(R.id.loadingWebView)
        // onPageStarted shows the loading view and hides the page; onPageFinished sets the loading
        // view to GONE and shows the page.
        client.onPageStarted(web, home, null)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(View.INVISIBLE, web.visibility)
        client.onPageFinished(web, home)
        assertEquals(View.GONE, loading.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        hub().isTransparent = true // a transparent hub keeps the page hidden
        client.onPageStarted(web, home, null)
        client.onPageFinished(web, home)
        assertEquals(View.INVISIBLE, web.visibility)
    }

    @Test
    fun newsCategoriesFillTheDialogAndAPickLoadsTheNewsPage() {
        HubContentStandIn.categories["agt.news"] = listOf("Update", "Event")
        init("agt.news")
        show()
        hub().popUpMenuDialog!!.show()
        val list = hub().popUpMenuDialog!!.findViewById<ListView>(R.id.lv_menu)
        assertEquals(2, list.adapter.count)
        assertEquals("Event", (list.adapter.getView(1, null, list) as TextView).text.toString())
        // Picking the second row loads the news list for that category on the portal-stag host and
        // dismisses the dialog.
        list.performItemClick(null, 1, 0)
        assertEquals("https://portal-stag.studio.example/en/News/NewsList?gameId=agt.news&category=Event", page().lastLoadedUrl)
        assertFalse(hub().popUpMenuDialog!!.isShowing)
        list.adapter = PopUpMenuAdapter(activity, ArrayList()) // an empty list still has its one row type

        // An empty category list makes the dialog show a fixed message instead of a list.
        hub().SetPopUpJson("""{"newsCategories":[]}""")
        hub().popUpMenuDialog!!.show()
        assertEquals("No category menu available.", shadowOf(hub().popUpMenuDialog as AlertDialog).message)
    }

    /**
     * Robolectric's WebView never gets a size (its setFrame goes to a provider that does nothing) nor a
     * picture, so for the snapshot that OnTransparentMode takes of it the next test sets its edges and
     * captures through PictureWebView; this one covers the fading and the opaque release.
     */
    @Test
    fun transparencySeekBarFadesTheOverlay() {
        init()
        show()
        val seekBar = view<SeekBar>(R.id.seekBarTransparency)
        // Progress 30 gives alpha 0.5 to the portrait container, the channel button and the
        // version text, and a background alpha of about 50.
        seekBar.progress = 30
        assertEquals(0.5f, view<View>(R.id.menu_web_container_potrait).alpha, 0.001f)
        assertEquals(0.5f, view<View>(R.id.btnChannel).alpha, 0.001f)
        assertEquals(0.5f, view<View>(R.id.txtVersion).alpha, 0.001f)
        assertEquals(50f, hub().view!!.background.alpha.toFloat(), 1f)
        seekBar.progress = 70 // released above 0.8: stays an ordinary overlay
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertFalse(hub().isTransparent)
        assertEquals(View.VISIBLE, tabs().visibility)
        // imageWebView, the snapshot view, stays gone because transparent mode was not entered.
        assertEquals(View.GONE, view<View>(R.id.imageWebView).visibility)

        RuntimeEnvironment.setQualifiers("+land")
        show()
        // In landscape, progress 10 gives alpha 0.3 to the landscape container.
        view<SeekBar>(R.id.seekBarTransparency).progress = 10
        assertEquals(0.3f, view<View>(R.id.menu_web_container_landscape).alpha, 0.001f)
    }

    @Implements(WebView::class)
    class PictureWebView : ShadowWebView() {
        @Implementation
        fun capturePicture() = Picture()
    }

    @Test
    @Config(shadows = [PictureWebView::class])
    fun transparentModeSnapshotsAndMenuLieInTheFadedContainer() {
        init()
        for ((qualifiers, container) in listOf("+port" to R.id.menu_web_container_potrait, "+land" to R.id.menu_web_container_landscape)) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            show()
            view<View>(R.id.loadingWebView).apply { right = 10; bottom = 10 }
            val seekBar = view<SeekBar>(R.id.seekBarTransparency)
            seekBar.progress = 30
            // Released at 30, well under the 0.8 level, so transparent mode is entered and the
            // snapshot is taken.
            shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            for (id in listOf(R.id.imageWebView, R.id.imageButtonContainer, R.id.button_container))
                // Each of the three views must have the orientation's faded container among its
                // ancestors, so fading that container fades them too.
                assertTrue(generateSequence(view<View>(id).parent) { it.parent }.contains(view<ViewGroup>(container)))
        }
    }

    /**
     * Coordinates are local to the view; down time and event time are the same, and metaState is
     * 0.
     */
    private fun touch(fab: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun minimized(): Pair<ViewGroup, ImageButton> {
        wrapper.MinimizeOverlay()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Minimizing adds a container as content's last child: child 0 is the trash button and
        // child 1 the floating button.
        val container = content.getChildAt(content.childCount - 1) as ViewGroup
        return container to container.getChildAt(1) as ImageButton
    }

    @Test
    fun minimizeTapRestoreDragAndTrash() {
        init()
        show()
        val (container, fab) = minimized()
        assertTrue(sent("InternalOnMinimizedOverlay"))
        assertEquals("2", wrapper.CheckOverlayStatus())
        assertEquals(View.INVISIBLE, hub().view!!.visibility)
        val x = fab.x
        touch(fab, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(fab, MotionEvent.ACTION_UP, 0f, 0f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A tap (down and up at one point) moves the button 150 pixels right once its animation
        // runs. The second tap below restores the overlay.
        assertEquals(x + 150, fab.x, 0.5f)
        touch(fab, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(fab, MotionEvent.ACTION_UP, 0f, 0f)
        assertTrue(sent("InternalOnMaximizedOverlay"))
        assertEquals("1", wrapper.CheckOverlayStatus())
        assertEquals(View.VISIBLE, hub().view!!.visibility)
        // Restoring removes the floating container from content.
        assertNull(container.parent)

        // A drag to the right half snaps to the right edge.
        val (container2, fab2) = minimized()
        touch(fab2, MotionEvent.ACTION_DOWN, fab2.x, fab2.y)
        touch(fab2, MotionEvent.ACTION_MOVE, container2.width * 0.7f, container2.height / 2f)
        touch(fab2, MotionEvent.ACTION_UP, container2.width * 0.7f, container2.height / 2f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Released at 70% of the width, the button settles at x = width − half its width, so half
        // of it lies past the right edge.
        assertEquals(container2.width - fab2.width / 2f, fab2.x, 0.5f)

        // Dropped on the trash button: the overlay closes.
        val trash = container2.getChildAt(0)
        touch(fab2, MotionEvent.ACTION_DOWN, fab2.x, fab2.y)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the trash button appears
        touch(fab2, MotionEvent.ACTION_MOVE, trash.x, trash.y)
        touch(fab2, MotionEvent.ACTION_UP, trash.x, trash.y)
        assertTrue(sent("InternalOnCloseOverlay"))
        assertEquals("0", wrapper.CheckOverlayStatus())
    }

    @Test
    fun closeAndStatusValues() {
        // Status values are strings: "0" closed, "1" open, "2" minimized. It is "0" even before
        // Init.
        assertEquals("0", wrapper.CheckOverlayStatus()) // before Init
        init()
        assertEquals("0", wrapper.CheckOverlayStatus())
        show()
        assertEquals("1", wrapper.CheckOverlayStatus())
        assertTrue(hub().CheckIfOverlayIsOpen())
        wrapper.CloseOverlay()
        assertTrue(sent("InternalOnCloseOverlay"))
        assertEquals("0", wrapper.CheckOverlayStatus())
        assertFalse(hub().CheckIfOverlayIsOpen())
        // Closing detaches the hub fragment; show() then attaches it again.
        assertTrue(hub().isDetached)
        show()
        assertEquals("1", wrapper.CheckOverlayStatus())
        view<View>(R.id.btnClose).performClick()
        assertEquals("0", wrapper.CheckOverlayStatus())
    }

    @Test
    fun injectAndRemoveToken() {
        init()
        wrapper.InjectAgateAccessToken("token-9", "user-9")
        assertTrue(sent("InternalOnAgateAccessTokenInjected"))
        val prefs = { name: String -> activity.getSharedPreferences(name, Context.MODE_PRIVATE) }
        // Token and user ID each go to their own preference file, under a key equal to the file
        // name.
        assertEquals("token-9", prefs("token-agateid").getString("token-agateid", null))
        assertEquals("user-9", prefs("user_info").getString("user_info", null))
        show()
        assertEquals("token-9", page().lastAdditionalHttpHeaders["Authorization"])
        wrapper.RemoveAgateAccessToken()
        assertTrue(sent("InternalOnAgateAccessTokenDeleted"))
        assertTrue(prefs("token-agateid").all.isEmpty() && prefs("user_info").all.isEmpty())
        show()
        // After removal the header is the text NO TOKEN rather than absent.
        assertEquals("NO TOKEN", page().lastAdditionalHttpHeaders["Authorization"])
    }

    private fun connectivityChange() {
        // CONNECTIVITY_ACTION reaches the receiver registered at Init, which runs the menu update
        // check.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    @Test
    fun menuSelfUpdateFromTheReceiver() {
        init()
        connectivityChange()
        val menuPath = "/portal.studio.example/data-stag/configs/menu.json"
        // The check fetches the STAG menu and this game's override. With no override aliases, no
        // override file is saved.
        assertTrue(HubContentStandIn.requests.contains(menuPath))
        assertTrue(HubContentStandIn.requests.contains("/portal.studio.example/data-stag/configs/games/agt.test/menu-override.json"))
        assertFalse(files("menuData/menu_override_data.json").exists())
        assertTrue(files("icon/events.png").exists())
        show()
        assertEquals(3, tabs().childCount)
        // The downloaded menu's home URL uses lowercase /en/home, unlike the default menu's Home.
        assertEquals("https://portal.studio.example/en/home?gameId=agt.test", page().lastLoadedUrl)
        HubContentStandIn.requests.clear()
        connectivityChange() // checked once per start
        assertTrue(HubContentStandIn.requests.isEmpty())

        // A newer version replaces the saved menu and its icons.
        HubContentStandIn.menuVersion = "1.1.0"
        HubContentStandIn.menuAliases.apply { clear(); addAll(listOf("home", "shop")) }
        start()
        init()
        connectivityChange()
        // Version 1.1.0 is newer than the saved 1.0.0, so the file is rewritten and the new shop
        // icon downloaded.
        assertTrue(files("menuData/menu_data.json").readText().contains("\"1.1.0\""))
        assertTrue(HubContentStandIn.requests.contains("/portal.studio.example/data-stag/icons/shop.png"))
        show()
        assertEquals(2, tabs().childCount)

        // An equal version leaves the saved menu as it is.
        val saved = files("menuData/menu_data.json").readText()
        HubContentStandIn.menuAliases.add("extra")
        HubContentStandIn.requests.clear()
        start()
        init()
        connectivityChange()
        assertEquals(saved, files("menuData/menu_data.json").readText())
        assertTrue(HubContentStandIn.requests.contains(menuPath))
        // At an equal version the menu is fetched, but no icons are requested and the file stays
        // as it was, even though the server's list grew.
        assertFalse(HubContentStandIn.requests.any { it.endsWith(".png") })

        // A missing saved icon is fetched again on the next start.
        files("icon/shop.png").delete()
        HubContentStandIn.requests.clear()
        start()
        init()
        // Init itself fetches a saved menu's missing icon, without any connectivity broadcast.
        assertTrue(HubContentStandIn.requests.contains("/portal.studio.example/data-stag/icons/shop.png"))
        assertTrue(files("icon/shop.png").exists())
        show { wrapper.ShowOverlayByTabAlias("shop") } // left out of this start's menu: the first tab
        assertEquals("https://portal.studio.example/en/home?gameId=agt.test", page().lastLoadedUrl)

        // An icon that fails to download writes no file: a saved one stays, a new entry is left out.
        HubContentStandIn.menuVersion = "1.2.0"
        HubContentStandIn.menuAliases.apply { clear(); addAll(listOf("home", "gone", "shop")) }
        HubContentStandIn.missingIcons.addAll(listOf("home", "gone"))
        // This is the first broadcast since the last start, so the check runs, and 1.2.0 is newer
        // than 1.1.0.
        connectivityChange()
        // home's download fails but its saved file stays non-empty. gone has no saved icon, so it
        // gets no file and no tab, leaving two tabs.
        assertTrue(files("icon/home.png").length() > 0)
        assertFalse(files("icon/gone.png").exists())
        show { wrapper.ShowOverlayByTabAlias("shop") }
        assertEquals(2, tabs().childCount)
        assertEquals("https://portal.studio.example/en/shop?gameId=agt.test", page().lastLoadedUrl)
        start()
        init() // fetched again, still missing
        assertFalse(files("icon/gone.png").exists())
    }

    @Test
    fun savedMenuOverrideIsTheMenuShownNowAndAfterTheNextInit() {
        // The base menu has three entries and the override two; the tab count of two shows that
        // the override is the menu shown.
        HubContentStandIn.menuAliases.apply { clear(); addAll(listOf("home", "shop", "forum")) }
        HubContentStandIn.overrideAliases.addAll(listOf("home", "vip"))
        init()
        connectivityChange()
        // The second pass restarts without a broadcast, so it reads the override the first pass
        // saved to disk.
        for (restart in listOf(false, true)) {
            if (restart) { start(); init() }
            show()
            assertEquals(2, tabs().childCount)
            tabs().getChildAt(1).performClick()
            // The override's vip URL carries the game ID in its path as well as in the query.
            assertEquals("https://portal.studio.example/en/agt.test/vip?gameId=agt.test", page().lastLoadedUrl)
        }
    }
}
