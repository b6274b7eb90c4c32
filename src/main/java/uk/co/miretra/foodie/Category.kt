/*
 * Immutable kotlinx-serializable record; all three string fields are required when decoding.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val code: String,
    val label: String,
    val slug: String,
)
