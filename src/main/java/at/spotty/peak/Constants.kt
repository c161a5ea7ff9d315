/*
 * Holds the base address shared by the widget's price API requests.
 */
package at.spotty.peak

object Constants {
    const val BASE_URL: String = "https://i.energy-app.example"
}
