/*
 * Award levels decoded by constant name, so selected matches only lowercase input.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
enum class MichelinAward
{
    selected,
    BIB_GOURMAND,
    ONE_STAR,
    TWO_STARS,
    THREE_STARS;

    companion object
}
