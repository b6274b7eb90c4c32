/*
 * Builds a nearby-restaurant search, sends it to an Algolia multi-query endpoint and turns the
 * reply into Restaurant objects. searchRestaurant is the entry point: it passes the filters to
 * searchRestaurantApi, which serialises the body from searchRestaurantCallBody and posts it to the
 * address from createUrl. That body holds one request whose parameter string comes from
 * createApiParameter, which adds the facet filter from createFilter when there is one. The reply
 * is decoded into SearchResults, and each hit of each result becomes a Restaurant. No state is
 * shared between calls, because each search builds its own client and decoder.
 */
package uk.co.miretra.foodie

import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Media type attached to the serialised request body in searchRestaurantApi.
 */
val JSON = "application/json".toMediaType()
/**
 * Joins the words into a JSON-style array literal and URL-encodes it, so arrayOf("a","b") becomes
 * ["a","b"] and then %5B%22a%22%2C%22b%22%5D.
 */
fun encodeArray(words: Array<String>)= URLEncoder.encode("[\"${words.joinToString("\",\"")}\"]", "UTF-8")
// The system property foodie.api replaces the scheme and host, e.g. http://127.0.0.1:8123.
fun createUrl() = StringBuilder(System.getProperty("foodie.api", "https://your-algolia-app-id-dsn.algolia.net"))
    .append("/1/indexes/*/queries?x-algolia-agent=")
    .append(URLEncoder.encode("Algolia for JavaScript (4.19.1): Browser (lite): instantsearch.js (4.56.9): JS Helper (3.14.0)", "UTF-8"))
    .append("&x-algolia-api-key=YOUR_ALGOLIA_API_KEY&x-algolia-application-id=YOUR_ALGOLIA_APP_ID")
    .toString()
/**
 * Worked example: stars=2, cuisine "", bibg=true and cheap=false give
 * facetFilters=[["distinction.slug:2-stars-michelin","distinction.slug:3-stars-michelin","distinction.slug:bib-gourmand"]].
 * A stars value of 3 or more keeps only the top level, and zero or a negative value adds no star
 * filter.
 */
fun createFilter(stars: Int, cuisine: String, bibg: Boolean, cheap: Boolean): String? {
    val facets = mutableListOf<List<String>>()
    val distinctions = mutableListOf<String>()
    // An empty cuisine string means no cuisine restriction, which is also what a null cuisine
    // becomes in searchRestaurant.
    if (cuisine != "") facets.add(listOf("cuisines.slug:${cuisine}"))
    // a star level also accepts every higher distinction
    if (stars == 1) distinctions.add("distinction.slug:1-star-michelin")
    if (stars in 1..2) distinctions.add("distinction.slug:2-stars-michelin")
    if (stars > 0) distinctions.add("distinction.slug:3-stars-michelin")
    if (bibg) distinctions.add("distinction.slug:bib-gourmand")
    if (distinctions.size > 0) facets.add(distinctions)
    if (cheap) facets.add(listOf("good_menu:1"))
    // Algolia ANDs the entries of the outer list and ORs the values of an inner one, so the
    // distinctions are alternatives while cuisine and good value each narrow the result. With no
    // facets the parameter is left out entirely and null is returned.
    return if (facets.size > 0) ("facetFilters=" + Json.encodeToString(facets)) else null
}

/**
 * Returns one URL-encoded query string for the params field of a request. The facet filter, when
 * present, is appended after the empty tagFilters value as its own parameter.
 */
fun createApiParameter(
    coordinates: String,
    hitsPerPage: Int,
    page: Int,
    stars: Int,
    cuisine: String,
    bibg: Boolean,
    cheap: Boolean,
) = StringBuilder("aroundLatLng=")
    .append(URLEncoder.encode(coordinates, "UTF-8"))
    .append("&aroundLatLngViaIP=false&aroundRadius=30000&attributesToRetrieve=")
    .append(
        encodeArray(
            arrayOf(
                "_geoloc",
                "region",
                "area_name",
                "chef",
                "city",
                "country",
                "cuisines",
                "currency",
                "good_menu",
                "identifier",
                "image",
                "images",
                "main_image",
                "michelin_award",
                "name",
                "slug",
                "new_table",
                "offers",
                "offers_size",
                "online_booking",
                "other_urls",
                "site_slug",
                "site_name",
                "take_away",
                "delivery",
                "price_category",
                "currency_symbol",
                "url",
                "green_star",
                "michelin_guide_hotel",
                "booking_url",
                "main_desc",
                "street",
                "hours_of_operation",
                "phone",
                "good_menu",
                "facilities",
                "postcode"
            )
        )
    )
    .append("&facets=")
    .append(
        encodeArray(
            arrayOf(
                "area_slug",
                "booking_provider",
                "categories.lvl0",
                "city.slug",
                "country.cname",
                "country.slug",
                "cuisines.slug",
                "days_open",
                "delivery",
                "delivery_provider",
                "distinction.slug",
                "facilities.slug",
                "good_menu",
                "green_star.slug",
                "new_table",
                "offers",
                "online_booking",
                "price_category.slug",
                "region.slug",
                "take_away",
                "with_michelin_guide_hotels",
            )
        )
    )
    .append("&filters=")
    .append(URLEncoder.encode("status:Published", "UTF-8"))
    .append("&hitsPerPage=")
    .append(hitsPerPage)
    .append("&maxValuesPerFacet=20&optionalFilters=")
    .append(URLEncoder.encode("sites:gb", "UTF-8"))
    .append("&page=$page&tagFilters=")
    .apply { val filter = createFilter(stars, cuisine, bibg, cheap); if (filter != null) append("&$filter") }
    .toString()

/**
 * Wraps a single request for the geo-sorted restaurant index, always asking for page 0, so only
 * the first maxhits hits are fetched.
 */
fun searchRestaurantCallBody(
    coords: String,
    maxhits: Int,
    stars: Int,
    cuisine: String,
    bibg: Boolean,
    cheap: Boolean
): SearchCallBody = SearchCallBody(
    listOf(
        SearchRequestBody("prod-restaurants-en_sort_geo",
            createApiParameter(coords, maxhits, 0, stars, cuisine, bibg, cheap))
    )
)


fun searchRestaurantApi(
    coords: String,
    maxhits: Int,
    stars: Int,
    cuisine: String,
    bibg: Boolean,
    cheap: Boolean
): SearchResults {
    // execute() below is synchronous, so this function blocks the calling thread until the reply
    // arrives and throws IOException when the network call fails.
    val client = OkHttpClient()
    val searchRequestBody =
        Json.encodeToString(searchRestaurantCallBody(coords, maxhits, stars, cuisine, bibg, cheap))
            .toRequestBody(JSON)
    client.newCall(
        Request.Builder()
            .url(createUrl())
            .header("Accept", "application/json")
            .header("content-type", "application/json")
            .header("Referer", "https://guide.michelin.com")
            .post(searchRequestBody)
            .build()
    ).execute().use { response ->
        response.body!!.string()
            .let { response ->
                return Json { ignoreUnknownKeys = true }.decodeFromString<SearchResults>(response)
            }
    }
}

/**
 * Hits from every result are flattened in order into one list.
 */
fun searchRestaurant(
    coords: String,
    maxhits: Int,
    stars: Int,
    cuisine: String?,
    bibg: Boolean,
    cheap: Boolean
): List<Restaurant> {
    return searchRestaurantApi(
        coords,
        maxhits,
        stars,
        cuisine ?: "", bibg = bibg, cheap = cheap
    )
        .results.flatMap { it.hits.map { Restaurant(it) } }
}
