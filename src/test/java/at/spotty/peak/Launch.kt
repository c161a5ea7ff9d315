package at.spotty.peak

import android.os.Looper
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches MainActivity as the launcher icon does, lets the push token
 * arrive and prints what the screen shows, then places one medium and one small widget as the home
 * screen does and prints what each shows. Run it with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        HomeScreen.startWorkManager()
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val views = mapOf(
            "self-service view" to activity.selfServiceView,
            "legacy view" to activity.legacyWebView,
            "smart-charging view" to activity.smartChargingView,
        )
        // The pages finish loading, as the WebView would report it
        for (view in views.values) view.url?.let { shadowOf(view).webViewClient.onPageFinished(view, it) }
        for ((name, view) in views) {
            if (view.visibility == View.VISIBLE) println("Visible: $name, loaded ${view.url}")
        }

        val medium = HomeScreen.place(SpotPriceWidgetMedium::class.java, R.layout.spot_price_widget_medium)
        val small = HomeScreen.place(SpotPriceWidgetSmall::class.java, R.layout.spot_price_widget_small)
        println("Medium widget: ${HomeScreen.shown(medium)}")
        println("Small widget: ${HomeScreen.shown(small)}")
    }
}
