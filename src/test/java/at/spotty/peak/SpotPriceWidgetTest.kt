/*
 * Places spot-price widgets of both sizes through HomeScreen and checks what they show, where
 * their buttons lead and the hourly work that refreshes them. Prices come from a PriceApiServer on
 * port 443, fed 24 lines written to the cache; without it the widgets show their no-data text.
 * WorkManager is reset and started again before each test, and the server is stopped after each
 * one.
 */
package at.spotty.peak

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView

import androidx.work.WorkManager

import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SpotPriceWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Null until a test starts the price API; stopping it after each test frees port 443 for the
     * next one.
     */
    private var server: HttpsServer? = null

    @Before
    fun startWorkManager() = HomeScreen.startWorkManager()

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun startPriceApi() {
        val prices = File(context.cacheDir, "prices.txt")
        // Hour h gets 10 + h plus .5, from 10.5 at midnight to 33.5 at 23:00, so every line parses
        // and the minimum and maximum differ.
        prices.writeText((0 until 24).joinToString("\n") { "${10 + it}.5" })
        server = PriceApiServer.start(prices.toPath(), 443)
    }

    /**
     * Blocks on the future and returns the work entries under the unique name WidgetUpdateWork.
     */
    private fun scheduledWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("WidgetUpdateWork").get()

    @Test
    fun placedWidgetDrawsTheGaugeOpensItsPagesAndSchedulesTheHourlyWork() {
        startPriceApi()
        val id = HomeScreen.place(SpotPriceWidgetMedium::class.java, R.layout.spot_price_widget_medium)
        assertEquals("gauge image set", HomeScreen.shown(id))
        val view = HomeScreen.widgets.getViewFor(id)
        val gauge = (view.findViewById<ImageView>(R.id.speedometer_image).drawable as BitmapDrawable).bitmap
        // The gauge bitmap is drawn at 400 by 400 pixels.
        assertEquals(400 to 400, gauge.width to gauge.height)

        val buttons = listOf(R.id.widget_layout, R.id.button_market_price, R.id.button_analytics, R.id.button_smart_charging, R.id.button_help)
        // Each click must start MainActivity, and each button carries a different URL extra; the
        // whole-widget click opens the dashboard.
        val intents = buttons.map {
            view.findViewById<View>(it).performClick()
            shadowOf(context).nextStartedActivity
        }
        assertTrue(intents.all { it.component!!.className == MainActivity::class.java.name })
        assertEquals(buttons.size, intents.map { it.getStringExtra("URL") }.toSet().size)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intents[0]).setup().get()
        assertEquals("https://i.energy-app.example/#/dashboard", activity.selfServiceView.url)

        // The first widget schedules exactly one entry; a second medium widget still draws its
        // gauge.
        assertEquals(1, scheduledWork().size)
        val second = HomeScreen.place(SpotPriceWidgetMedium::class.java, R.layout.spot_price_widget_medium)
        assertEquals("gauge image set", HomeScreen.shown(second))
    }

    @Test
    fun widgetWithoutThePriceApiShowsNoData() {
        val id = HomeScreen.place(SpotPriceWidgetSmall::class.java, R.layout.spot_price_widget_small)
        assertEquals("No data available", HomeScreen.shown(id))
    }

    @Test
    @Config(instrumentedPackages = ["androidx.work"]) // WorkManager then reads the host's clock
    fun hourlyWorkUpdatesPlacedWidgetsOfBothSizes() {
        val medium = HomeScreen.place(SpotPriceWidgetMedium::class.java, R.layout.spot_price_widget_medium)
        val small = HomeScreen.place(SpotPriceWidgetSmall::class.java, R.layout.spot_price_widget_small)
        assertEquals(listOf("No data available", "No data available"), listOf(HomeScreen.shown(medium), HomeScreen.shown(small)))
        assertEquals(1, scheduledWork().size)

        startPriceApi()
        // Advancing 62 minutes on the main looper passes the first hourly run, which now reaches
        // the server; gauge = true makes shown ignore the earlier text and wait for the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(62))
        assertEquals(listOf("gauge image set", "gauge image set"), listOf(HomeScreen.shown(medium, gauge = true), HomeScreen.shown(small, gauge = true)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gaugeIsDrawn() {
        // Native graphics mode renders real pixels; more than ten distinct colours shows more was
        // drawn than a plain fill.
        val bitmap = createWidgetGaugeView(context, 400, 400, 15f, 10f, 30f, "14:00 - 15:00")
        val pixels = IntArray(400 * 400).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 400) }
        assertTrue(pixels.toSet().size > 10)
    }
}
