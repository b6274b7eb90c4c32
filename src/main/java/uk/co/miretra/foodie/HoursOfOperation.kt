/*
 * Decodes a weekly schedule into one list of Day entries for each weekday, read from lowercase
 * day-name keys, and every key is required.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HoursOfOperation(
	@SerialName("monday")
	val monday: List<Day>,
	@SerialName("tuesday")
	val tuesday: List<Day>,
	@SerialName("wednesday")
	val wednesday: List<Day>,
	@SerialName("thursday")
	val thursday: List<Day>,
	@SerialName("friday")
	val friday: List<Day>,
	@SerialName("saturday")
	val saturday: List<Day>,
	@SerialName("sunday")
	val sunday: List<Day>
)
{
    /**
     * An empty companion lets extension functions be called on the type itself.
     */
    companion object
}
