package at.spotty.peak

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers

/** Android's and the home screen's part for the widgets, for the tests and the start. */
object HomeScreen {
    private val manager: AppWidgetManager
        get() = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
    val widgets: ShadowAppWidgetManager
        get() = shadowOf(manager)

    /** Runs the manifest's startup provider as at process start, which initialises WorkManager. */
    fun startWorkManager() {
        // WorkManager and androidx.startup keep their instances in statics that outlive a test's application
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "at.spotty.peak.androidx-startup")
    }

    fun place(provider: Class<out AppWidgetProvider>, layoutId: Int): Int {
        // Android enables each provider with its first widget, Robolectric only the first provider
        val first = manager.getAppWidgetIds(ComponentName(RuntimeEnvironment.getApplication(), provider)).isEmpty()
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "isWidgetsEnabled", !first)
        return widgets.createWidget(provider, layoutId)
    }

    /** Waits for the widget's update: "gauge image set" once its image is set, else its text. */
    fun shown(widgetId: Int, gauge: Boolean = false): String {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            val view = widgets.getViewFor(widgetId)
            if (view.findViewById<ImageView>(R.id.speedometer_image).drawable != null) return "gauge image set"
            val text = view.findViewById<TextView>(R.id.textView_price).text
            if (text.isNotEmpty() && !gauge) return text.toString()
            Thread.sleep(100)
        }
        return "nothing"
    }
}
