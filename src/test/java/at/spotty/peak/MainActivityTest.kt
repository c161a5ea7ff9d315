/*
 * Drives MainActivity under Robolectric through its launch paths, tabs, incoming URLs, back
 * handling, page bridge, downloads and WebView clients, and checks the results on the shadows of
 * the views, the activity, the application and the system services. Each test starts through
 * launch, which first writes the stored mode flag, then builds the activity with setup and drains
 * the main looper, so the first page loads and the push token request have run before any
 * assertion. The bridge helper fetches the object the activity registered for page script, and
 * tests call it as a page would. Started activities and services are read back from the shadows,
 * and activity results are fed back with receiveResult.
 */
package at.spotty.peak

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import io.enode.link.LinkKit

import java.io.ByteArrayOutputStream
import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val base = "https://i.energy-app.example"
    /**
     * Set by each launch and replaced by the next one; tests pause, stop, destroy or send new
     * intents through it, so it always refers to the activity launched most recently.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Uses commit rather than apply so the mode flag is written before onCreate reads it; with no
     * intent given it uses the package's launcher intent, as the home screen would.
     */
    private fun launch(intent: Intent? = null, legacy: Boolean = false): MainActivity {
        context.getSharedPreferences("SpottyPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("legacy_system_mode", legacy).commit()
        val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        // Runs the main-thread work queued during setup, such as the first page loads and the
        // token request, before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /**
     * Returns the object the activity registered under the name "android"; the cast fails if
     * something of another type was registered there.
     */
    private fun bridge(view: WebView) = shadowOf(view).getJavascriptInterface("android") as MainActivity.JsHandler

    /**
     * Gives one flag per view in argument order, so a single assertEquals can check several views
     * at once.
     */
    private fun visible(vararg views: View) = views.map { it.visibility == View.VISIBLE }

    /**
     * Robolectric records the resource a drawable was created from, so icons are compared by
     * resource id rather than by pixels.
     */
    private fun drawableId(activity: MainActivity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    private fun textColor(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).currentTextColor

    private fun color(id: Int) = context.getColor(id)

    @Test
    fun launchLoadsSelfServiceLoginAndShowsItWhenLoaded() {
        val activity = launch()
        val view = activity.selfServiceView
        assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
        assertTrue(shadowOf(view).webViewClient is SelfServiceWebViewClient)
        assertEquals("$base/#/login", shadowOf(view).lastLoadedUrl)

        // The shadow never finishes a page on its own, so the test reports the load; only then are
        // the splash and progress bar hidden and the self-service view shown.
        shadowOf(view).webViewClient.onPageFinished(view, view.url)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageViewSplash).visibility)
        assertEquals(listOf(true, false, false), visible(view, activity.legacyWebView, activity.smartChargingView))
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun legacyLaunchLoadsBothLegacyViewsAndClicksTheLastTab() {
        val activity = launch(legacy = true)
        val client = shadowOf(activity.legacyWebView).webViewClient
        assertTrue(client is LegacyWebViewClient)
        // One client instance serves both legacy views, so its callbacks must tell the views apart
        // by the view or URL they receive.
        assertTrue(client === shadowOf(activity.smartChargingView).webViewClient)
        assertEquals("$base/#/legacy-app-login", activity.legacyWebView.url)
        assertEquals("$base/mobile.html", activity.smartChargingView.url)
        assertEquals(listOf(true, false, true), visible(activity.legacyWebView, activity.smartChargingView, activity.tabLayout))
        assertTrue(activity.legacyButton.isSelected)

        // Clicking the smart tab stores its id; after a full teardown, a new legacy launch
        // restores that tab and shows the charging view.
        activity.smartButton.performClick()
        controller.pause().stop().destroy()
        assertTrue(launch(legacy = true).smartChargingView.visibility == View.VISIBLE)
    }

    @Test
    fun tabsSwitchViewIconsColoursAndStoredMode() {
        val activity = launch(legacy = true)
        val preferences = activity.sharedPreferences

        activity.smartButton.performClick()
        assertEquals(listOf(false, true), visible(activity.legacyWebView, activity.smartChargingView))
        assertEquals(R.drawable.car_selected, drawableId(activity, R.id.smartButtonIcon))
        assertEquals(R.drawable.bolt, drawableId(activity, R.id.legacyButtonIcon))
        assertEquals(color(R.color.accent), textColor(activity, R.id.smartButtonText))
        assertEquals(color(R.color.muted), textColor(activity, R.id.legacyButtonText))
        // The status bar colour follows the tab: smartBackground for the charging tab, primary for
        // the legacy tab.
        assertEquals(color(R.color.smartBackground), activity.window.statusBarColor)
        assertEquals(R.id.smartButton, preferences.getInt("last_pressed_button", 0))
        // Switching tabs keeps the stored legacy mode set.
        assertTrue(preferences.getBoolean("legacy_system_mode", false))

        activity.legacyButton.performClick()
        assertEquals(listOf(true, false), visible(activity.legacyWebView, activity.smartChargingView))
        assertEquals(R.drawable.bolt_selected, drawableId(activity, R.id.legacyButtonIcon))
        assertEquals(R.drawable.car, drawableId(activity, R.id.smartButtonIcon))
        assertEquals(color(R.color.accent), textColor(activity, R.id.legacyButtonText))
        assertEquals(color(R.color.primary), activity.window.statusBarColor)
        assertEquals(R.id.legacyButton, preferences.getInt("last_pressed_button", 0))
    }

    @Test
    fun urlFromIntentLoadsOnlyHttpsOnTrustedHosts() {
        val prices = "$base/#/prices"
        val activity = launch(Intent(context, MainActivity::class.java).putExtra("URL", prices))
        assertEquals(prices, shadowOf(activity.selfServiceView).lastLoadedUrl)

        // Each URL breaks a different rule: a non-web scheme, plain http on the base host, and
        // https on an unknown host. The loaded page must stay the prices page, and a log line
        // under the tag MainActivity must end with "blocked: " and that URL.
        for (url in listOf("javascript:alert(1)", "http://i.energy-app.example/", "https://evil.example/")) {
            controller.newIntent(Intent().putExtra("URL", url))
            assertEquals(prices, shadowOf(activity.selfServiceView).lastLoadedUrl)
            assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.endsWith("blocked: $url") })
        }
        // A host that differs from the base host but shares its parent domain is accepted and
        // loaded through onNewIntent.
        controller.newIntent(Intent().putExtra("URL", "https://hilfe.energy-app.example/home/"))
        assertEquals("https://hilfe.energy-app.example/home/", activity.selfServiceView.url)
    }

    @Test
    fun backStepsBackInTheVisibleViewWithHistoryElseFinishes() {
        val activity = launch(legacy = true)
        // Back acts on the visible view only; legacy mode shows the legacy view, so its history
        // takes one step and the activity stays open.
        shadowOf(activity.legacyWebView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.legacyWebView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // The hidden self-service view could still go back, but the visible view has no history,
        // so back finishes the activity.
        shadowOf(activity.legacyWebView).setCanGoBack(false)
        shadowOf(activity.selfServiceView).setCanGoBack(true)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeReloadsTheChargingPage() {
        val activity = launch(legacy = true)
        // While the charging view is still on its first page a resume does not reload it; once it
        // has moved to another URL, the next resume reloads it once.
        controller.pause().resume()
        assertEquals(0, shadowOf(activity.smartChargingView).reloadInvocations)
        activity.smartChargingView.loadUrl("$base/#/charging")
        controller.pause().resume()
        assertEquals(1, shadowOf(activity.smartChargingView).reloadInvocations)
    }

    @Test
    fun bridgeSwitchesToLegacyLoginAndLegacySystemMode() {
        val activity = launch()
        // Called as page script would call it; the legacy view loads the activity's
        // legacyLoginUrl, and the progress bar stays visible while that page loads.
        bridge(activity.selfServiceView).switchToLegacyLogin()
        assertEquals(activity.legacyLoginUrl, activity.legacyWebView.url)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)

        // This call also gives the legacy view its LegacyWebViewClient, shows the tab bar and
        // stores legacy mode, so a later launch starts in that mode.
        bridge(activity.selfServiceView).switchToLegacySystemMode("$base/#/contracts")
        assertTrue(shadowOf(activity.legacyWebView).webViewClient is LegacyWebViewClient)
        assertEquals("$base/#/contracts", activity.legacyWebView.url)
        assertEquals(listOf(true, true), visible(activity.legacyWebView, activity.tabLayout))
        assertTrue(activity.sharedPreferences.getBoolean("legacy_system_mode", false))
    }

    @Test
    fun linkDeviceRunsLinkKitAndReportsItsResultToThePage() {
        val activity = launch()
        // The bridge starts LinkKit for a result and passes the token in the LinkToken extra.
        bridge(activity.selfServiceView).linkDevice("link-token")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LinkKit::class.java.name, started.intent.component!!.className)
        assertEquals("link-token", started.intent.getStringExtra("LinkToken"))
        // The link activity is built from the very intent that was started, and its own result
        // code and data are handed back, as on a real return; success is reported to the page by
        // evaluating onLinkComplete.
        val linkKit = Robolectric.buildActivity(LinkKit::class.java, started.intent).setup().get()
        shadowOf(activity).receiveResult(started.intent, shadowOf(linkKit).resultCode, shadowOf(linkKit).resultIntent)
        assertEquals("window.Enode.onLinkComplete()", shadowOf(activity.selfServiceView).lastEvaluatedJavascript)

        // A cancelled result, code 0, is reported to the page as an error whose message ends in
        // that code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(
            "window.Enode.onLinkError('Enode Link UI process not completed: 0')",
            shadowOf(activity.selfServiceView).lastEvaluatedJavascript
        )
    }

    @Test
    fun shareLinkOpensAShareSheet() {
        val activity = launch()
        // The title and link are joined as title, colon, blank line, link, and the send intent
        // goes out wrapped in a chooser.
        bridge(activity.selfServiceView).shareLink("$base/#/invite", "Join")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("Join:\n\n$base/#/invite", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImageSavesThePngAndSharesItsContentUriButRefusesNamesOutsideTheFolder() {
        val activity = launch()
        // Builds a real 2 by 2 PNG and Base64-encodes it, the form in which page script sends
        // images.
        val png = ByteArrayOutputStream()
        android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png)
        val base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)

        // A name with a parent-directory step is refused: no share starts and no file appears one
        // level above the images folder.
        bridge(activity.selfServiceView).shareImage(base64, "My prices", "Share", "../x")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(File(activity.cacheDir, "x.png").exists())

        // A plain name is written as images/<name>.png in the cache and shared through the app's
        // file provider authority, with read permission granted to the receiving app.
        bridge(activity.selfServiceView).shareImage(base64, "My prices", "Share", "prices")
        assertTrue(File(activity.cacheDir, "images/prices.png").length() > 0)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals(
            Uri.parse("content://at.spotty.peak.provider/images/prices.png"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun fileUploadHandsThePickedUriOrNullToThePage() {
        val activity = launch()
        val picked = Uri.parse("content://media/external/images/1")
        // Three outcomes are covered: a picked URI, an OK result without data, and a cancel with
        // no intent. The callback must get a one-element array for the first and null for the
        // other two.
        for (result in listOf(Intent().setData(picked), Intent(), null)) {
            // Starts as an empty array rather than null, so a callback that never runs fails every
            // case instead of passing the null cases.
            var answer: Array<Uri>? = arrayOf()
            // FileChooserParams is abstract, so a minimal one is built; its createIntent supplies
            // the picker intent the chrome client starts.
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            }
            val chrome = shadowOf(activity.selfServiceView).webChromeClient
            // The chrome client must return true, taking ownership of the callback, and start the
            // picker for a result.
            assertTrue(chrome.onShowFileChooser(activity.selfServiceView, ValueCallback { answer = it }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            val code = if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(started.intent, code, result)
            assertEquals(result?.data?.let { listOf(it) }, answer?.toList())
        }
    }

    @Test
    fun newTokenReachesTheMessagingService() {
        val activity = launch()
        // Launch requests the push token; FirebaseMessaging mints one on first request and starts
        // the app's messaging service with it in the token extra, which the test takes from the
        // started-service queue.
        val event = shadowOf(activity.application).nextStartedService
        val token = event.getStringExtra("token")
        // Robolectric records started services but does not run them, so the service is built and
        // started by hand; its onStartCommand hands the token to onNewToken, which must log it
        // under the tag SPOTTY.
        Robolectric.buildService(SpottyFirebaseService::class.java, event).create().startCommand(0, 1)
        assertTrue(ShadowLog.getLogsForTag("SPOTTY").any { it.msg == "New FCM token: $token" })
    }

    /**
     * A main-frame GET with a user gesture, enough for the clients' shouldOverrideUrlLoading and
     * onReceivedError.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A failed host lookup, the error a WebView reports when the device has no network.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Sends a download of a fixed invoice URL to the self-service view's listener and returns the
     * file name of the newest DownloadManager request, or null if no request has been made yet.
     */
    private fun download(activity: MainActivity, disposition: String, mimeType: String = "application/pdf"): String? {
        shadowOf(activity.selfServiceView).downloadListener
            .onDownloadStart("$base/api/invoices/7.pdf", "Agent/1", disposition, mimeType, 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // requestCount counts every request so far, so the newest one sits at count minus one.
        if (manager.requestCount == 0) return null
        return shadowOf(manager.getRequest(manager.requestCount - 1L)).destination.lastPathSegment
    }

    @Test
    fun downloadGoesToDownloadManagerWithCookiesAndUserAgent() {
        val activity = launch()
        CookieManager.getInstance().setCookie(base, "session=1")
        // Only the last path segment of the quoted file name is kept, so "a/b.pdf" becomes b.pdf.
        assertEquals("b.pdf", download(activity, "attachment; filename=\"a/b.pdf\"; size=10"))
        val request = shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0)
        val headers = shadowOf(request).requestHeaders.associate { it.first to it.second }
        // The request carries the cookie the CookieManager holds for the base URL and the user
        // agent passed to the listener, and no other headers.
        assertEquals(mapOf("cookie" to "session=1", "User-Agent" to "Agent/1"), headers)
        assertEquals("Datei wird heruntergeladen...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadNamesAreStrippedOrGuessedAndHtmlStaysInTheView() {
        val activity = launch()
        // An inline HTML response creates no download request and is left for the view to show.
        assertNull(download(activity, "inline", "text/html"))
        // Backslashes count as separators too, so ..\c.pdf becomes c.pdf.
        assertEquals("c.pdf", download(activity, "attachment; filename=..\\c.pdf"))
        // A name that is only a parent step is dropped and the URL's last segment, 7.pdf, is used
        // instead, as it is when no file name is given at all.
        assertEquals("7.pdf", download(activity, "attachment; filename=\"..\""))
        assertEquals("7.pdf", download(activity, "attachment"))
    }

    @Test
    fun selfServiceLinksLeaveOrStayAndLoginPagesGetTheDeviceId() {
        val activity = launch()
        val view = activity.selfServiceView
        val client = shadowOf(view).webViewClient
        // A non-web scheme and a foreign host are both claimed and handed to the system as
        // ACTION_VIEW, so the view never loads them.
        for (url in listOf("mailto:info@energy-app.example", "https://elsewhere.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(url)))
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), shadowOf(activity).nextStartedActivity.let { it.action to it.data })
        }
        // A base-host URL is also claimed, but the client loads it in the view itself and starts
        // no activity.
        assertTrue(client.shouldOverrideUrlLoading(view, request("$base/#/contracts")))
        assertEquals("$base/#/contracts", view.url)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Starting a login page injects the push token as window.deviceId; the token is read from
        // the service start that launch queued.
        client.onPageStarted(view, "$base/#/login", null)
        val token = shadowOf(activity.application).nextStartedService.getStringExtra("token")
        assertEquals("window.deviceId = '$token'", shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun loadErrorsShowTheOfflinePageThatRetriesTheUrl() {
        val activity = launch(legacy = true)
        // Covers the charging view of a legacy launch and the self-service view of a second,
        // default launch; the second launch replaces controller, but the first activity's views
        // can still be used.
        for (view in listOf(activity.smartChargingView, launch().selfServiceView)) {
            val url = view.url!!
            shadowOf(view).webViewClient.onReceivedError(view, request(url), offline)
            val page = shadowOf(view).lastLoadData.data
            // The offline page is loaded as data; its retry action replaces the location with the
            // failed URL, and no template placeholder may remain.
            assertTrue(page.contains("document.location.replace('$url')") && !page.contains("{{onclick}}"))
        }
    }

    @Test
    fun legacyPageEventsSwitchViewsReloadAndLogOut() {
        val activity = launch(legacy = true)
        val client = shadowOf(activity.legacyWebView).webViewClient
        val legacy = activity.legacyWebView
        // The legacy client hands mailto links to the system but loads CRM pages in the legacy
        // view itself.
        assertTrue(client.shouldOverrideUrlLoading(legacy, request("mailto:crm@energy-app.example")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(legacy, request("https://crm.energy-app.example/ords/f?p=605:2:")))
        assertEquals("https://crm.energy-app.example/ords/f?p=605:2:", legacy.url)

        client.onPageStarted(legacy, "$base/#/legacy-app-login", null)
        assertTrue(shadowOf(legacy).lastEvaluatedJavascript.startsWith("window.deviceId = '"))

        // Finishing this CRM page reloads the charging view once and keeps the legacy view shown.
        client.onPageFinished(legacy, "https://crm.energy-app.example/ords/f?p=605:1:::NO")
        assertEquals(1, shadowOf(activity.smartChargingView).reloadInvocations)
        assertEquals(View.VISIBLE, legacy.visibility)

        // Only an exact match with legacyLoginUrl counts: the URL with one extra character changes
        // nothing, while the exact URL shows the self-service view and hides the legacy one.
        client.onPageFinished(legacy, activity.legacyLoginUrl + "x")
        assertEquals(View.GONE, activity.selfServiceView.visibility)
        client.onPageFinished(legacy, activity.legacyLoginUrl)
        assertEquals(listOf(true, false), visible(activity.selfServiceView, legacy))

        // Once the legacy tab is selected again, the self-service login page finishing in the
        // legacy view also switches back to the self-service view.
        activity.legacyButton.performClick()
        client.onPageFinished(legacy, "$base/#/login")
        assertEquals(listOf(true, false), visible(activity.selfServiceView, legacy))

        activity.legacyButton.performClick()
        CookieManager.getInstance().setCookie(base, "session=1")
        // Finishing this CRM page logs out: the self-service view gets a new
        // SelfServiceWebViewClient, its cache and history are cleared, its login page loads and
        // the base URL's cookies are removed.
        client.onPageFinished(legacy, "https://crm.energy-app.example/ords/f?p=605:1005:")
        val selfService = shadowOf(activity.selfServiceView)
        assertTrue(selfService.webViewClient is SelfServiceWebViewClient)
        assertEquals("$base/#/login", selfService.lastLoadedUrl)
        assertTrue(selfService.wasClearCacheCalled() && selfService.wasClearHistoryCalled())
        assertNull(CookieManager.getInstance().getCookie(base))
        assertEquals(listOf(true, false), visible(activity.selfServiceView, legacy))
    }
}
