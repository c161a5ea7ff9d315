/*
 * Handles navigation, page events and load errors for a WebView tied to MainActivity, and opens
 * any URL outside the self service base externally. The device ID is injected only on login page
 * URLs, and a finished login page switches tabs. Main-frame errors show the bundled offline page.
 */
package at.spotty.peak

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class SelfServiceWebViewClient(private val deviceId: String?, private val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        setDeviceId(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        // Links outside the self service are opened externally
        if (url.contains("mailto:") || !url.contains(activity.selfServiceBaseUrl)) {
            view!!.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            view!!.loadUrl(url)
        }
        // Both branches handle the URL themselves, so returning true keeps the WebView from
        // loading it a second time.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val splashImageView: View = activity.findViewById(R.id.imageViewSplash)
        splashImageView.visibility = View.GONE

        super.onPageFinished(view, url)
        setDeviceId(view, url)
        if (url?.contains(activity.selfServiceLoginUrl) == true) {
            activity.tabSwitcher.toggleSelfServiceView()
        }
        activity.progressBar.visibility = View.GONE
    }

    private fun setDeviceId(view: WebView?, url: String?) {
        // This matches only URLs containing the login URL, while LegacyWebViewClient checks the
        // base URL. Other self service pages therefore get no device ID from this client.
        if (url?.contains(activity.selfServiceLoginUrl) == true) {
            if (deviceId != null) {
                view?.evaluateJavascript("window.deviceId = '$deviceId'") {
                }
            }
        }
    }

    /**
     * Goes back first when possible, then loads the offline page for the current entry's address.
     * Non-http addresses return before super is called.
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
                val onClick = "document.location.replace('$url')"
                // The {{onclick}} placeholder in the raw no_internet HTML is replaced by a script
                // that reloads the failed address in place.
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
