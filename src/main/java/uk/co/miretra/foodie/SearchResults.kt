/*
 * Serializable holder for a results list; Result must itself be serializable for this to compile.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class SearchResults(val results: List<Result>)
