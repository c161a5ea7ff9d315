/*
 * Renders a spot price gauge widget for subclasses, which supply the layout and the tap targets.
 * When the first instance is added, every instance is drawn and a unique hourly WorkManager job is
 * scheduled, and each system update redraws the given IDs. A redraw fetches prices on an IO
 * coroutine, draws a 400x400 gauge bitmap labelled with the current hour slot, wires the buttons
 * to MainActivity and pushes the RemoteViews.
 */
package at.spotty.peak

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.WidgetUpdateWorker

abstract class SpotPriceWidget : AppWidgetProvider() {
    abstract var layoutId: Int
    abstract fun getButtons(): Map<Int, String>
    abstract fun getRequestCode(): Int

    companion object {
        private const val API_HOST = Constants.BASE_URL
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, this::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        scheduleWidgetWork(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun scheduleWidgetWork(context: Context) {
        val calendar = Calendar.getInstance()

        // First run one minute past the next full hour, then hourly
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.HOUR, 1)
        calendar.set(Calendar.MINUTE, 1)

        // Example: at 14:37:22 the calendar becomes 14:37:00, then 15:37:00, then 15:01:00, giving
        // a delay of about 23.6 minutes. At 14:00:30 it ends at 15:01:00, about 60.5 minutes.
        val initialDelay = calendar.timeInMillis - System.currentTimeMillis()

        val workRequest = PeriodicWorkRequest.Builder(WidgetUpdateWorker::class.java, 1, TimeUnit.HOURS)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .build()

        // A unique name with the UPDATE policy makes repeated enabling replace the existing
        // periodic job rather than add a second one.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("WidgetUpdateWork", ExistingPeriodicWorkPolicy.UPDATE, workRequest)
    }

    open fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, layoutId)

        try {
            CoroutineScope(Dispatchers.IO).launch {
                // Retrofit needs the base URL to end with a slash, and the relative path in
                // SpotPriceApi then resolves under /api/.
                val retrofit = Retrofit.Builder()
                    .baseUrl("$API_HOST/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                val spotPriceApi = retrofit.create(SpotPriceApi::class.java)
                try {
                    val spotPriceResponse = spotPriceApi.getSpotPrice()
                    val currentPrice = spotPriceResponse.currentPrice
                    val minPrice = spotPriceResponse.minPrice
                    val maxPrice = spotPriceResponse.maxPrice

                    val currentTime = java.time.LocalTime.now(java.time.ZoneId.of("Europe/Vienna"))
                    val currentTimeStr = hourWithLeadingZeroes(currentTime)
                    val nextHour = currentTime.plusHours(1)
                    val nextHourStr = hourWithLeadingZeroes(nextHour)
                    // Example: at 14:37 Vienna time this gives "14:00 - 15:00", and at 23:10
                    // plusHours wraps to midnight, giving "23:00 - 00:00".
                    val subtitle = "$currentTimeStr:00 - $nextHourStr:00"

                    val bitmap = createWidgetGaugeView(
                        context, 400, 400, currentPrice.toFloat(), minPrice.toFloat(), maxPrice.toFloat(), subtitle
                    )

                    views.setImageViewBitmap(R.id.speedometer_image, bitmap)
                } catch (e: Exception) {
                    // A failure in fetching or drawing leaves the gauge unset and shows this text
                    // instead.
                    views.setTextViewText(R.id.textView_price, "No data available")
                    e.printStackTrace()
                }

                // Runs after both the success path and the failure path, so taps still work
                // without price data.
                addButtonIntents(context, views)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        } catch (e: Exception) {
            // Fallback for exceptions reaching the outer try: the whole layout opens MainActivity
            // with request code 0.
            val intent = Intent(context, MainActivity::class.java)
            val pendingIntent = PendingIntent
                .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent)
            views.setTextViewText(R.id.textView_price, "No data available")

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    private fun addButtonIntents(context: Context, views: RemoteViews) {
        // The entry index becomes each PendingIntent's request code. Intents to one activity that
        // differ only in extras would otherwise share a PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite its URL.
        for ((index, entry) in getButtons().entries.toList().withIndex()) {
            val (buttonId, url) = entry
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("URL", url)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            views.setOnClickPendingIntent(
                buttonId, PendingIntent
                    .getActivity(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
    }

    /**
     * Pattern HH yields a two-digit 24-hour value, so 9 becomes "09".
     */
    private fun hourWithLeadingZeroes(currentTime: LocalTime): String =
        DateTimeFormatter.ofPattern("HH").format(currentTime)
}
