/*
 * Wraps a list of search requests so kotlinx.serialization can encode them together as one body.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class SearchCallBody(val requests: List<SearchRequestBody>)
