/*
 * Holds one restaurant record as an immutable data class for kotlinx.serialization, which uses
 * each property name unchanged as its field key.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing from input, but every other field is required, so
 * decoding fails without it.
 */
@Serializable
data class RestaurantV2(
    val _geoloc: HitGeoloc,
    val area_name: String? = null,
    val city: HitCity,
    val country: Country,
    val good_menu: Long,
    val green_star: GreenStar? = null,
    val identifier: String,
    val michelin_award: MichelinAward,
    val name: String,
    val price_category: Category,
    val region: HitCity,
    val cuisines: List<Category>,
    val facilities: List<Category>,
    val hours_of_operation: HoursOfOperation? = null,
    val url: String,
    val booking_url: String? = null,
    val main_desc: String,
    val phone: String,
    val postcode: String,
    val street: String
)
