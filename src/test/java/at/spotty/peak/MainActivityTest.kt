package at.spotty.peak

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(intent: Intent? = null): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun finishLoad(view: WebView, url: String = view.url!!) = shadowOf(view).webViewClient.onPageFinished(view, url)

    @Test
    fun launchLoadsSelfServiceLoginAndShowsItWhenLoaded() {
        val activity = launch()
        val view = activity.selfServiceView
        assertTrue(shadowOf(view).webViewClient is SelfServiceWebViewClient)
        assertEquals("https://i.energy-app.example/#/login", shadowOf(view).lastLoadedUrl)

        finishLoad(view)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageViewSplash).visibility)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun newTokenReachesTheMessagingService() {
        val activity = launch()
        val event = shadowOf(activity.application).nextStartedService
        val token = event.getStringExtra("token")
        Robolectric.buildService(SpottyFirebaseService::class.java, event).create().startCommand(0, 1)
        assertTrue(ShadowLog.getLogsForTag("SPOTTY").any { it.msg == "New FCM token: $token" })
    }
}
