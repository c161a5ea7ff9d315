/*
 * Hands WebView downloads to the system DownloadManager. onDownloadStart skips HTML, gets a file
 * name from fileName, and enqueues a request that carries the page's cookies and user agent and
 * saves into the public Downloads folder. A toast then reports the start. The activity is used
 * only to reach the download service and the application context.
 */
package at.spotty.peak

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

class SpottyDownloadListener(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long,
    ) {
        // Only an exact "text/html" type returns early; a value such as "text/html; charset=utf-8"
        // does not match and is still enqueued.
        if (mimeType == "text/html") return

        val uri = Uri.parse(url)
        val fileName = fileName(url, contentDisposition, mimeType)
        // The WebView's cookies for this URL go along as a header, so the download manager's
        // request carries the same session as the page.
        val request = DownloadManager.Request(uri)
            .setTitle(fileName)
            .setDescription("PDF herunterladen: $fileName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            .addRequestHeader("User-Agent", userAgent)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)

        Toast.makeText(
            activity.applicationContext,
            "Datei wird heruntergeladen...",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Takes the text after the first "filename=", cuts it at ';', strips quotes and any path, so
     * `filename="a/b.pdf"; x` gives "b.pdf". A blank, "." or ".." name falls back to
     * URLUtil.guessFileName from the URL alone, as the header would give the same name again.
     */
    private fun fileName(url: String, contentDisposition: String, mimeType: String): String =
        contentDisposition.split("filename=").let {
            // A header without "filename=" splits into a single piece, so URLUtil.guessFileName
            // builds the name from the URL, header and MIME type instead.
            if (it.isEmpty() || it.size == 1)
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            else
                it[1].split(';')[0].replace("\"", "")
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                    .takeUnless { name -> name.isBlank() || name == "." || name == ".." }
                    ?: URLUtil.guessFileName(url, null, mimeType)
        }
}
