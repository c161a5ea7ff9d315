/*
 * Gson-deserialized price summary: the current price plus the day's minimum and maximum.
 */
package at.spotty.peak

import java.math.BigDecimal

class SpotPriceResponse(
    val currentPrice: BigDecimal,
    val maxPrice: BigDecimal,
    val minPrice: BigDecimal,
)
