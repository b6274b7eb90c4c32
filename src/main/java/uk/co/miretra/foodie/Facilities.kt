/*
 * Display text of one facilities or "things to know" entry. The web API hands readable labels,
 * so an entry is shown as it comes, without its surrounding blanks.
 */
package uk.co.miretra.foodie

object Facilities {
    @JvmStatic
    fun decode(entry: String): String = entry.trim()
}
