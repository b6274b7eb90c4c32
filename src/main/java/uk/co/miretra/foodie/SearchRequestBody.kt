/*
 * Serializable pair of an index name and a params string, which stays a single unparsed string.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class SearchRequestBody(val indexName: String, val params: String)
