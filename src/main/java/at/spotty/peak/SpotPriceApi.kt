/*
 * Retrofit interface fetching today's public spot price summary as a suspend call.
 */
package at.spotty.peak

import retrofit2.http.GET

interface SpotPriceApi {
    @GET("prices/public/today")
    suspend fun getSpotPrice(): SpotPriceResponse
}
