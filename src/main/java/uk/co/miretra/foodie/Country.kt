/*
 * Immutable kotlinx-serializable country record; every field, including the exonyms list, is
 * required.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class Country(
    val name: String,
    val slug: String,
    val exonyms: List<String>,
    val code: String,
    val cname: String
)
