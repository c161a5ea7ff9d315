/*
 * Hosts three WebViews (self-service, legacy and smart charging) in one activity and picks which
 * of them to drive from a boolean stored in preferences. onCreate gives every WebView the same
 * settings, bridge and download listener. It then waits for the Firebase messaging token before
 * attaching a token-carrying web view client and loading the first page. Pages call back through
 * the JsHandler bridge to switch views, start LinkKit or open share sheets. Every page load passes
 * through loadUrl's scheme and host checks, and results from the file chooser and LinkKit come
 * back through activity result launchers.
 */
package at.spotty.peak

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.firebase.messaging.FirebaseMessaging

import io.enode.link.LinkKit

import java.io.File
import java.io.FileOutputStream

class MainActivity : AppCompatActivity() {
    internal val selfServiceBaseUrl: String = "https://i.energy-app.example"

    internal val selfServiceLoginUrl: String = selfServiceBaseUrl + "/#/login"
    private val smartChargingLoginUrl: String = selfServiceBaseUrl + "/mobile.html"
    internal val legacyLoginUrl: String = "https://crm.energy-app.example/ords/f?p=605:101:::NO:RP::"
    private val legacyAppLoadingUrl: String = selfServiceBaseUrl + "/#/legacy-app-login"

    internal lateinit var sharedPreferences: SharedPreferences
    internal lateinit var smartChargingView: WebView
    internal lateinit var legacyWebView: WebView
    /**
     * Set only when the messaging token task succeeds; both init paths read it, so calling them
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String
    internal lateinit var progressBar: ProgressBar
    /**
     * Holds the callback from onShowFileChooser until startForResult delivers the picked file.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    internal lateinit var selfServiceView: WebView
    internal lateinit var legacyButton: LinearLayout
    internal lateinit var smartButton: LinearLayout
    internal lateinit var tabLayout: LinearLayout
    internal lateinit var linkUIResultLauncher: ActivityResultLauncher<Intent>

    val tabSwitcher = TabSwitcher(this)

    /**
     * Created as a field initializer because launchers must be registered before the activity
     * reaches STARTED.
     */
    val startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val resultCode = result.resultCode
        val data = result.data

        // Only data.data is read, so at most one URI is passed on; null tells the WebView the
        // chooser ended without a file, e.g. after a cancel.
        var results: Array<Uri>? = null

        if (resultCode == Activity.RESULT_OK) {
            if (data?.data != null) {
                results = arrayOf(data.data!!)
            }
        }

        filePathCallback?.onReceiveValue(results)
    }

    internal val lastPressedButtonKey = "last_pressed_button"
    internal val legacySystemModeKey = "legacy_system_mode"

    override fun onResume() {
        super.onResume()

        runOnUiThread {
            // Check if charging page needs to be reloaded
            if (smartChargingView.url?.contains("#/charging") == true)  {
                smartChargingView.reload()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        // A URL extra always goes to the self-service view, whatever the mode, and still has to
        // pass loadUrl's checks.
        intent?.getStringExtra("URL")?.let { loadUrl(it, selfServiceView) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("SpottyPrefs", Context.MODE_PRIVATE)
        // Read once per creation; a changed flag takes effect only the next time the activity is
        // created.
        val legacySystemMode = sharedPreferences.getBoolean(legacySystemModeKey, false)

        setContentView(R.layout.activity_main)
        legacyWebView = this.findViewById(R.id.legacyWebView)
        smartChargingView = findViewById(R.id.smartWebView)
        selfServiceView = findViewById(R.id.selfServiceWebView)

        // Gives the area behind a not-yet-painted page the primary color.
        val color = resources.getColor(R.color.primary, theme)
        legacyWebView.setBackgroundColor(color)
        smartChargingView.setBackgroundColor(color)
        selfServiceView.setBackgroundColor(color)

        initWebView(legacyWebView)
        initWebView(smartChargingView)
        initWebView(selfServiceView)

        selfServiceView.settings.allowFileAccess = true
        selfServiceView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
            ): Boolean {
                // If launching fails, the stored callback is cleared and false tells the WebView
                // that no chooser is open.
                this@MainActivity.filePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                try {
                    startForResult.launch(intent)
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    return false
                }
                return true
            }
        }

        // The listener runs after onCreate returns. On failure only a warning is logged, no web
        // view client is attached and no start page is loaded.
        FirebaseMessaging.getInstance().token.addOnCompleteListener({ task ->
            if (!task.isSuccessful) {
                Log.w("SPOTTY", "Fetching Firebase Cloud Messaging token failed", task.exception)
                return@addOnCompleteListener
            }

            token = task.result
            if (legacySystemMode) {
                initLegacyWebViews()
            } else {
                initSelfServiceView()
            }
        })

        intent.getStringExtra("URL")?.let { loadUrl(it, selfServiceView) }

        // Registered during onCreate so the launcher exists before the activity starts; the mode
        // passed here fixes which WebView receives the link results.
        initEnodeLinkUI(legacySystemMode)

        this.findViewById<ProgressBar>(R.id.progressBar).apply {
            // Stays hidden until switchToLegacyLogin shows it.
            visibility = GONE
            progressBar = this
        }

        this.findViewById<LinearLayout>(R.id.legacyButton).apply {
            setOnClickListener {
                tabSwitcher.toggleLegacyView()
            }
            legacyButton = this
        }

        this.findViewById<LinearLayout>(R.id.bottomTabLayout).apply {
            tabLayout = this
        }

        this.findViewById<LinearLayout>(R.id.smartButton).apply {
            setOnClickListener {
                tabSwitcher.toggleSmartChargeView()
            }
            smartButton = this
        }

        // Restores the last tab by replaying its click, defaulting to the legacy button. Resource
        // ids can differ between builds, so the lookup may return null, which the safe call skips.
        if (legacySystemMode) {
            // Click on the last button that was in use
            val lastPressedButtonId =
                    sharedPreferences.getInt(lastPressedButtonKey, R.id.legacyButton)
            try {
                val lastPressedButton =
                        findViewById<View>(lastPressedButtonId)
                lastPressedButton?.callOnClick()
            } catch (ex: Exception) {
                Log.w("SPOTTY", "Failed to click on the button with id $lastPressedButtonId")
            }
        }
    }

    internal fun initSelfServiceView() {
        selfServiceView.webViewClient = SelfServiceWebViewClient(token, this)
        // Loads the login page only when the view has no URL yet, so a repeated call keeps the
        // current page.
        if (selfServiceView.url.isNullOrEmpty()) {
            loadUrl(selfServiceLoginUrl, selfServiceView)
        }
    }

    private fun initEnodeLinkUI(isLegacySystemMode: Boolean) {
        linkUIResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val webView = if (isLegacySystemMode) smartChargingView else selfServiceView
            // Handle the result of the Enode Link UI activity
            if (result.resultCode == Activity.RESULT_OK) {
                // Enode Link UI process completed successfully
                Log.w("SPOTTY", "Enode linking result ok")
                webView.evaluateJavascript("window.Enode.onLinkComplete()") { s: String? ->
                    Log.w("SPOTTY", "Enode linking result callback $s")
                }
            } else {
                // Something went wrong during the Enode Link UI process
                Log.w("SPOTTY", "Enode linking result not ok")
                // The result code is embedded in the message, e.g. a cancel (RESULT_CANCELED, 0)
                // gives "...not completed: 0".
                webView.evaluateJavascript("window.Enode.onLinkError('Enode Link UI process not completed: ${result.resultCode}')") { s: String? ->
                    Log.w("SPOTTY", "Enode linking result callback $s")
                }
            }
        }
    }

    private fun initLegacyWebViews() {
        // One client instance is shared by both legacy-mode views.
        val legacyWebViewClient = LegacyWebViewClient(token, this)
        legacyWebView.webViewClient = legacyWebViewClient
        loadUrl(legacyAppLoadingUrl, legacyWebView)
        smartChargingView.webViewClient = legacyWebViewClient
        loadUrl(smartChargingLoginUrl, smartChargingView)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(webView: WebView) {
        val settings: WebSettings = webView.settings
        // Every view runs scripts and keeps DOM storage.
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.domStorageEnabled = true

        // Exposes JsHandler's annotated methods to every page in this view as window.android.
        webView.addJavascriptInterface(JsHandler(this), "android")

        webView.setDownloadListener(SpottyDownloadListener(this))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Checks the legacy view first, then smart charging, then self-service. The first visible
        // view with history goes back one page; otherwise default back handling runs.
        when {
            legacyWebView.visibility == VISIBLE && legacyWebView.canGoBack() -> legacyWebView.goBack()
            smartChargingView.visibility == VISIBLE && smartChargingView.canGoBack() -> smartChargingView.goBack()
            selfServiceView.visibility == VISIBLE && selfServiceView.canGoBack() -> selfServiceView.goBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * Loads a URL with validation
     */
    private fun loadUrl(url: String, view: WebView) {
        try {
            // Block dangerous schemes
            if (url.startsWith("javascript:") || 
                url.startsWith("file:")) {
                android.util.Log.w("MainActivity", "Unsafe scheme blocked: $url")
                return
            }
            
            // Force HTTPS
            if (!url.startsWith("https://")) {
                android.util.Log.w("MainActivity", "Non-HTTPS URL blocked: $url")
                return
            }
            
            // Validate trusted domains
            val uri = Uri.parse(url)
            val allowedDomains = setOf(
                "staging.vendor.example",
                "i.energy-app.example",
                "hilfe.energy-app.example",
                "crm.energy-app.example"
            )
            
            if (uri == null || uri.host !in allowedDomains) {
                android.util.Log.w("MainActivity", "Untrusted URL blocked: $url")
                return
            }
            
            // Safe to load
            view.loadUrl(url)
        } catch (e: Exception) {
            android.util.Log.w("MainActivity", "Invalid URL blocked: $url", e)
        }
    }
    
    inner class JsHandler(private val mainActivity: MainActivity) {
        @JavascriptInterface
        fun switchToLegacyLogin() {
            runOnUiThread {
                smartChargingView.visibility = GONE
                if (legacyWebView.url != legacyLoginUrl) {
                    progressBar.visibility = VISIBLE
                    loadUrl(legacyLoginUrl, legacyWebView)
                } else {
                    legacyWebView.visibility = VISIBLE
                }
            }
        }

        @JavascriptInterface
        fun switchToLegacySystemMode(url: String) {
            runOnUiThread {
                // Reattaches the legacy clients and starts both start pages, then loads the given
                // url in the legacy view in place of its start page. The preference flag is not
                // written here.
                initLegacyWebViews()
                loadUrl(url, legacyWebView)
                tabSwitcher.toggleLegacyView()
            }
        }

        @JavascriptInterface
        fun linkDevice(linkToken: String) {
            runOnUiThread {
                val intent = Intent(mainActivity, LinkKit::class.java)
                // LinkKit reads the token from this extra; its result arrives in
                // linkUIResultLauncher.
                intent.putExtra("LinkToken", linkToken)
                mainActivity.linkUIResultLauncher.launch(intent)
            }
        }

        @JavascriptInterface
        fun shareLink(url: String, text: String) {
            runOnUiThread {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TITLE, url)
                    // For text "Offer" and url U, the body is "Offer:", a blank line, then U.
                    putExtra(Intent.EXTRA_TEXT, text + ":\n\n" + url)
                    putExtra(Intent.EXTRA_SUBJECT, text)
                    type = "text/plain"
                }

                // A null title shows the chooser without a heading.
                val shareIntent = Intent.createChooser(sendIntent, null)
                startActivity(shareIntent)
            }
        }

        @JavascriptInterface
        fun shareImage(imageBase64: String, text: String, title: String, fileName: String) {
            runOnUiThread {
                val imageData = Base64.decode(imageBase64, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

                // The name gets ".png" appended, so "card" becomes "card.png" in the images cache
                // folder.
                val imageFile = saveBitmapToFile(bitmap, "$fileName.png")

                imageFile?.let {
                    // The authority is the package name plus ".provider", e.g.
                    // at.spotty.peak.provider, and FileProvider matches it against a declared
                    // provider.
                    val fileUri = FileProvider.getUriForFile(
                            mainActivity,
                            "${packageName}.provider",
                            it
                    )

                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "image/png"
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                        putExtra(Intent.EXTRA_TEXT, text)
                        // Lets the receiving app read the content URI without storage permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    startActivity(Intent.createChooser(shareIntent, title))
                }
            }
        }

        private fun saveBitmapToFile(bitmap: Bitmap, fileName: String): File? {
            var imageFile: File? = null

            try {
                // The right-hand cacheDir is the activity's cache directory, because the local val
                // is not yet in scope.
                val cacheDir = File(cacheDir, "images")
                cacheDir.mkdirs()
                val target = File(cacheDir, fileName)
                // Refuses names that leave the folder, e.g. "../x.png" resolves outside images and
                // gives null. The trailing separator stops a sibling such as images2 from matching
                // the prefix.
                if (!target.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                    return null
                }
                imageFile = target
                // PNG is lossless, so the quality value has no effect; use closes the stream even
                // if compress throws.
                FileOutputStream(imageFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure returns null, and shareImage then opens no share sheet.
                imageFile = null
            }

            return imageFile
        }
    }
}
