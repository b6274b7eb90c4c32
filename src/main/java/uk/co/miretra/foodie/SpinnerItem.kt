/*
 * A spinner entry: the id is handed to the search, the label is what the spinner shows.
 */
package uk.co.miretra.foodie

class SpinnerItem(val id: String, val label: String) {
    override fun toString(): String = label
}
