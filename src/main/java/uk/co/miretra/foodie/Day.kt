/*
 * Serializable day record holding a closed flag and optional opens and closes strings, which
 * default to null when absent.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class Day(val closed: Boolean, val closes: String? = null, val opens: String? = null)
