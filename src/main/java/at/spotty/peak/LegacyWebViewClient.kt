/*
 * Handles navigation, page events and load errors for a WebView tied to MainActivity. Page start
 * and page finish inject the device ID on self service URLs. Page finish also hides the splash
 * image and progress bar, and, depending on the URL, switches tabs, reloads the smart charging
 * view or resets self service state after logout. Main-frame errors show a bundled offline page.
 */
package at.spotty.peak

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class LegacyWebViewClient(private val deviceId: String?, private val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        setDeviceIdForSelfServiceView(view, url)
    }

    /**
     * Returning true in every case stops the WebView from loading the URL on its own: mailto links
     * go to an external app, and every other URL is loaded into the same view.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        if (url.contains("mailto:")) {
            view!!.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            view!!.loadUrl(url)
        }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The splash is hidden on every finished page, before any of the tab switching below.
        val splashImageView: View = activity.findViewById(R.id.imageViewSplash)
        splashImageView.visibility = View.GONE

        super.onPageFinished(view, url)
        setDeviceIdForSelfServiceView(view, url)
        if (url?.contains(activity.selfServiceLoginUrl) == true) {
            activity.tabSwitcher.toggleSelfServiceView()
        }
        if (url?.contains("?p=605:1:") == true) {
            activity.smartChargingView.reload()
        }

        // Page reached after the user has logged out
        if (url?.contains("?p=605:1005:") == true) {
            handleUserLogout()
        }

        if (url == activity.legacyLoginUrl) {
            activity.tabSwitcher.toggleSelfServiceView()
        }

        activity.progressBar.visibility = View.GONE
    }

    /**
     * Recreates the self service view, then drops its cache, its history and all cookies. Flush
     * writes the cookie removal to storage before the tab is switched back.
     */
    private fun handleUserLogout() {
        activity.initSelfServiceView()
        activity.selfServiceView.clearCache(true)
        activity.selfServiceView.clearHistory()

        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        activity.tabSwitcher.toggleSelfServiceView()
    }

    private fun setDeviceIdForSelfServiceView(view: WebView?, url: String?) {
        if (url?.contains(activity.selfServiceBaseUrl) == true) {
            if (deviceId != null) {
                view?.evaluateJavascript("window.deviceId = '$deviceId'") {
                }
            }
        }
    }

    /**
     * Only main-frame failures swap in the offline page, and failed subresources fall through to
     * the default handling. Non-http addresses, such as loaded data, return before super is
     * called.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            if (view.canGoBack()) {
                view.goBack()
            }
            val url = view.originalUrl ?: view.url
            if (url != null) {
                if (!url.startsWith("http")) {
                    return
                }
                // For a failed address U the placeholder becomes document.location.replace('U'),
                // so the offline page's button retries U without adding a history entry.
                val onClick = "document.location.replace('$url')"
                view.loadData(getNoInternetScreen(activity).replace("{{onclick}}", onClick), "text/html", "utf-8")
            }
        }
        super.onReceivedError(view, request, error)
    }

    private fun getNoInternetScreen(activity: MainActivity): String {
        val stream = activity.resources.openRawResource(R.raw.no_internet)
        return stream.bufferedReader().use { it.readText() }
    }
}
