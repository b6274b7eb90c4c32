/*
 * Serializable pair of label and slug strings, both required when decoding.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class GreenStar(val label: String, val slug: String)
