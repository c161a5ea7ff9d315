/*
 * Switches MainActivity between a self-service screen and a tabbed mode, which holds a
 * smart-charging view and a legacy web view. It does this by setting view visibility, the status
 * bar colour and the tab button styling. Each call stores the mode flag in sharedPreferences under
 * legacySystemModeKey. The two tab calls also store the pressed button id under
 * lastPressedButtonKey. The class keeps no state of its own and works only through the activity's
 * views and preferences.
 */
package at.spotty.peak

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

class TabSwitcher(private val activity: MainActivity) {

    /**
     * Stores false as the mode flag and hides the tab bar and both tab views before showing
     * self-service; lastPressedButtonKey keeps whatever tab was stored last.
     */
    fun toggleSelfServiceView() {
        activity.sharedPreferences.edit().putBoolean(activity.legacySystemModeKey, false).apply()
        activity.tabLayout.visibility = View.GONE
        activity.legacyWebView.visibility = View.GONE
        activity.smartChargingView.visibility = View.GONE
        activity.window.statusBarColor = activity.resources.getColor(R.color.primary, activity.theme)
        activity.selfServiceView.visibility = View.VISIBLE

    }

    /**
     * Each tab method mirrors the other one. It selects its own button, gives itself the selected
     * icon and accent text colour, gives the other button the plain icon and muted colour, and
     * shows its own view last.
     */
    fun toggleSmartChargeView() {
        activity.sharedPreferences.edit().putBoolean(activity.legacySystemModeKey, true).apply()
        activity.tabLayout.visibility = View.VISIBLE
        // The smart tab is the only mode with its own status bar colour; the other two use
        // primary.
        activity.window.statusBarColor = activity.resources.getColor(R.color.smartBackground, activity.theme)
        activity.legacyWebView.visibility = View.GONE
        // The mode and the button id are written by two separate edit/apply calls, and apply
        // writes each change to disk in the background.
        activity.sharedPreferences.edit().putInt(activity.lastPressedButtonKey, R.id.smartButton).apply()
        activity.legacyButton.isSelected = false
        activity.smartButton.isSelected = true
        activity.findViewById<ImageView>(R.id.smartButtonIcon).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.car_selected))
        activity.findViewById<TextView>(R.id.smartButtonText).setTextColor(activity.resources.getColor(R.color.accent, activity.theme))
        activity.findViewById<ImageView>(R.id.legacyButtonIcon).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.bolt))
        activity.findViewById<TextView>(R.id.legacyButtonText).setTextColor(activity.resources.getColor(R.color.muted, activity.theme))
        activity.smartChargingView.visibility = View.VISIBLE
    }

    fun toggleLegacyView() {
        activity.sharedPreferences.edit().putBoolean(activity.legacySystemModeKey, true).apply()
        activity.tabLayout.visibility = View.VISIBLE
        activity.window.statusBarColor = activity.resources.getColor(R.color.primary, activity.theme)
        activity.smartChargingView.visibility = View.GONE
        activity.sharedPreferences.edit().putInt(activity.lastPressedButtonKey, R.id.legacyButton).apply()
        activity.legacyButton.isSelected = true
        activity.smartButton.isSelected = false
        activity.findViewById<ImageView>(R.id.legacyButtonIcon).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.bolt_selected))
        activity.findViewById<TextView>(R.id.legacyButtonText).setTextColor(activity.resources.getColor(R.color.accent, activity.theme))
        activity.findViewById<ImageView>(R.id.smartButtonIcon).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.car))
        activity.findViewById<TextView>(R.id.smartButtonText).setTextColor(activity.resources.getColor(R.color.muted, activity.theme))
        activity.legacyWebView.visibility = View.VISIBLE
    }

}
