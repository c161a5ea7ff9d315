/*
 * A WorkManager coroutine worker that finds every placed medium and small spot price widget and
 * calls updateAppWidget on each one before reporting success.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import at.spotty.peak.SpotPriceWidgetMedium
import at.spotty.peak.SpotPriceWidgetSmall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetUpdateWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // If no widget of a kind is placed, this returns an empty array and that kind's loop does
        // nothing.
        val mediumWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, SpotPriceWidgetMedium::class.java))
        val smallWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, SpotPriceWidgetSmall::class.java))
        // doWork waits here until both loops finish on the IO dispatcher.
        withContext(Dispatchers.IO) {
            for (appWidgetId in mediumWidgetIds) {
                SpotPriceWidgetMedium().updateAppWidget(context, appWidgetManager, appWidgetId)
            }
            for (appWidgetId in smallWidgetIds) {
                SpotPriceWidgetSmall().updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
        // Success is reported unless an update call throws.
        return Result.success()
    }
}
