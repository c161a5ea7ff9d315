package at.spotty.peak

class SpotPriceWidgetMedium : SpotPriceWidget() {
    override var layoutId: Int = R.layout.spot_price_widget_medium
    /**
     * The widget_layout entry makes the whole widget open the dashboard. Each button opens its
     * page through the URL extra.
     */
    override fun getButtons() = mapOf(
        R.id.widget_layout to "https://portal.example/#/dashboard",
        R.id.button_market_price to "https://portal.example/#/prices",
        R.id.button_analytics to "https://portal.example/#/analytics/history",
        R.id.button_smart_charging to "https://portal.example/#/charging",
        R.id.button_help to "https://help.portal.example/home/"
    )
    override fun getRequestCode() = 11
}
