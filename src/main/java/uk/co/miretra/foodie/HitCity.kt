/*
 * Serializable city record with a name, a slug and a list of exonyms, all required when decoding.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class HitCity(val name: String, val slug: String, val exonyms: List<String>)
