/*
 * Small variant whose whole layout opens the dashboard page when tapped.
 */
package at.spotty.peak

class SpotPriceWidgetSmall : SpotPriceWidget() {
    override var layoutId: Int = R.layout.spot_price_widget_small
    override fun getButtons() = mapOf(R.id.widget_layout to "https://i.energy-app.example/#/dashboard")
    override fun getRequestCode() = 10
}
