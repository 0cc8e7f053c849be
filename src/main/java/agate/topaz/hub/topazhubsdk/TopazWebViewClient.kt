package agate.topaz.hub.topazhubsdk

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import java.net.URLDecoder

import kotlin.jvm.internal.Ref

internal class TopazWebViewClient(private val hub: TopazHubMainView,
                                  private val webView: WebView,
                                  private val urlIndex: String,
                                  private val isUrlAgate: Ref.BooleanRef,
                                  private val progressView: WebView)
    : WebViewClient() {

    /**
     * Always returns true, so the WebView never loads the URL on its own. The loadUrl calls just
     * below do the navigating, and the later branches then react to the same URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        if (isHubHost(url!!)) {
            view?.loadUrl(url, hub.tokenHashMap)
        } else {
            view?.loadUrl(url)
        }

        when (url) {
            // When URL is "back" button
            "topaz://browser-back" -> {
                Log.d(hub.TAG, "SetWebView - WebView : GO BACK")
                webView.goBack()
            }
            // When URL is "show-popup" button
            "topaz://show-game-category" -> {
                Log.d(hub.TAG, "SetWebView - WebView : SHOW POP UP MENU")
                webView.stopLoading()

                try {
                    hub.popUpMenuDialog!!.show()
                } catch (e: Exception) {
                    Log.d(hub.TAG, Log.getStackTraceString(e))
                }
            }
            // When URL is "contact us" button
            "topaz://contact-us-email" -> {
                Log.d(hub.TAG, "SetWebView - WebView : SEND EMAIL")
                // The index page is reloaded first; then a mailto link is built from game, user
                // and device details.
                if (isHubHost(urlIndex)) webView.loadUrl(urlIndex, hub.tokenHashMap) else webView.loadUrl(urlIndex)
                val gameTitle = hub.gameTitle
                val userIdSharedPref = hub.userIdSharedPref
                // The user id comes from the hub's shared preferences and falls back to "NO TOKEN"
                // when none is stored.
                val agateUserId = userIdSharedPref!!.getString(hub.USER_ID_PREF_NAME, "NO TOKEN")
                val deviceModel = android.os.Build.MODEL
                val osVersion = "ANDROID " + hub.osVersion.toString() + " Version : " + android.os.Build.VERSION.RELEASE
                val manufacturer = android.os.Build.MANUFACTURER
                val memSize = MemorySize().GetMemorySize()
                val emailSubject = "Example Studio Customer Service - $gameTitle"
                val emailBody = "- Package : ${hub.contextActivity!!.packageName}\r\n" +
                        "- User ID : $agateUserId\r\n" +
                        "- Device Model : $deviceModel\r\n" +
                        "- OS : $osVersion\r\n" +
                        "- Manufacture : $manufacturer\r\n" +
                        "- System Memory Size : $memSize\r\n" +
                        "\r\nHello Example Studio!\r\n" +
                        "\r\n[Tell us your problem here, including your username/player ID. More detail is better! \uD83D\uDE09]\r\n"

                var mailTo = "mailto:cs@studio.example"
                val cc = ""
                // Subject and body are percent-encoded with Uri.encode so their CRLF line breaks
                // survive in the mailto query; cc is sent empty.
                mailTo += "?cc=" + cc
                val subject = Uri.encode(emailSubject)
                val body = Uri.encode(emailBody)

                mailTo += "&subject=$subject"
                mailTo += "&body=$body"

                try {
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.data = Uri.parse(mailTo)
                    hub.thisFragmentActivity!!.startActivity(Intent.createChooser(emailIntent, "Email"))
                } catch (e: Exception) {
                    print(e)
                }
                webView.stopLoading()
            }
        }

        if ((url.contains("open-url-on-browser", true))) {
            Log.d(hub.TAG, "SetWebView - WebView : OPEN IN CHROME")
            webView.stopLoading()
            val decodedURL = URLDecoder.decode(url.substringAfterLast("?url="), "UTF-8")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://$decodedURL"))
            view!!.context.startActivity(intent)
        }

        // The domain test is a case-insensitive substring match on the whole URL, not on the host
        // as in isHubHost. On M and below, clearing isUrlAgate makes the next onPageStarted skip
        // the progress view once.
        if (!url.contains("studio.example", true) && !url.contains("browser-back", true)) {
            if (hub.osVersion <= Build.VERSION_CODES.M) {
                isUrlAgate.element = false
                webView.stopLoading()
            } else {
                webView.stopLoading()
            }
        }
        return true

    }

    /**
     * Parses the host and accepts the hub domain itself or any subdomain of it, ignoring case. A
     * URL without a host returns false.
     */
    fun isHubHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host.equals("studio.example", true) || host.endsWith(".studio.example", true)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // On M and below, a false isUrlAgate is used up here: it is reset to true, and the
        // progress view is not shown for this start.
        if (hub.osVersion <= Build.VERSION_CODES.M) {

            if (!isUrlAgate.element) {
                isUrlAgate.element = true
            } else {
                progressView.visibility = View.VISIBLE
                view!!.visibility = View.INVISIBLE
                hub.isLoadingWeb = true
            }
        } else {
            progressView.visibility = View.VISIBLE
            view!!.visibility = View.INVISIBLE
            hub.isLoadingWeb = true
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // A transparent hub keeps the page hidden after loading. The progress view is always
        // hidden, and the cache, disk files included, is cleared after every page.
        if (!hub.isTransparent) {
            view!!.visibility = View.VISIBLE
        }
        hub.isLoadingWeb = false
        webView.clearCache(true)
        progressView.visibility = View.GONE
    }
}
