/*
 * Holds one page of search hits together with its hit and page counts.
 */
package uk.co.miretra.foodie

import kotlinx.serialization.Serializable

@Serializable
data class Result(
    val hits: List<RestaurantV2>,
    val nbHits: Long,
    val page: Long,
    val nbPages: Long,
    val hitsPerPage: Long,
    val serverTimeMS: Long? = null,
)
