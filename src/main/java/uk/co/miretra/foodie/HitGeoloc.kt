/*
 * Holds a latitude and longitude pair decoded from the JSON keys lat and lng.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HitGeoloc(
    @SerialName("lat")
    val lat: Double,
    @SerialName("lng")
    val lng: Double
)
{
    companion object
}
