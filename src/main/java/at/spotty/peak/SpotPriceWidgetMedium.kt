/*
 * Medium variant with five tap targets: the whole layout opens the dashboard, and four buttons
 * open the prices, analytics history, charging and help pages, getting request codes 0 to 4 in
 * that order.
 */
package at.spotty.peak

class SpotPriceWidgetMedium : SpotPriceWidget() {
    override var layoutId: Int = R.layout.spot_price_widget_medium
    override fun getButtons() = mapOf(
        R.id.widget_layout to "https://i.energy-app.example/#/dashboard",
        R.id.button_market_price to "https://i.energy-app.example/#/prices",
        R.id.button_analytics to "https://i.energy-app.example/#/analytics/history",
        R.id.button_smart_charging to "https://i.energy-app.example/#/charging",
        R.id.button_help to "https://hilfe.energy-app.example/home/"
    )
    override fun getRequestCode() = 11
}
