/*
 * Calls the top-level Kotlin functions of RestaurantApiV2 directly, with no app or stub, and
 * compares the exact strings they build.
 */
package uk.co.miretra.foodie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which facets the web search sends, how they are grouped and what is encoded. */
public class RestaurantApiV2Test {
    @Test
    public void facetFiltersGroupDistinctionsAndNarrowWithCuisineAndValue() {
        // With no stars, no cuisine and neither flag, the result is null rather than an empty
        // filter.
        assertNull(RestaurantApiV2Kt.createFilter(0, "", false, false));
        // A star count n lists every distinction from n stars up to 3 in one inner list, so any of
        // them matches. The cuisine has a list of its own and narrows that set.
        assertEquals("facetFilters=[[\"cuisines.slug:french\"],[\"distinction.slug:1-star-michelin\","
                        + "\"distinction.slug:2-stars-michelin\",\"distinction.slug:3-stars-michelin\"]]",
                RestaurantApiV2Kt.createFilter(1, "french", false, false));
        // Bib gourmand joins the distinction list as one more alternative, while cheap adds
        // good_menu:1 as a separate list that must also match.
        assertEquals("facetFilters=[[\"distinction.slug:3-stars-michelin\",\"distinction.slug:bib-gourmand\"],"
                        + "[\"good_menu:1\"]]",
                RestaurantApiV2Kt.createFilter(3, "", true, true));
        assertEquals("facetFilters=[[\"distinction.slug:2-stars-michelin\",\"distinction.slug:3-stars-michelin\"]]",
                RestaurantApiV2Kt.createFilter(2, "", false, false));
    }

    @Test
    public void apiParameterEncodesValuesButNotPagingOrFilter() {
        String p = RestaurantApiV2Kt.createApiParameter("51.50000,-00.12000", 40, 2, 0, "italian", false, false);
        assertTrue(p.startsWith("aroundLatLng=51.50000%2C-00.12000&aroundLatLngViaIP=false&aroundRadius=30000"));
        assertTrue(p.contains("&filters=status%3APublished&hitsPerPage=40&"));
        assertTrue(p.contains("&page=2&tagFilters="));
        // The facet filter is appended last, with its quotes and brackets left unencoded, unlike
        // the comma in aroundLatLng.
        assertTrue(p.endsWith("&facetFilters=[[\"cuisines.slug:italian\"]]"));
        // With foodie.api cleared, createUrl falls back to its built-in base address.
        System.clearProperty("foodie.api");
        assertTrue(RestaurantApiV2Kt.createUrl().startsWith("https://your-algolia-app-id-dsn.algolia.net/1/indexes/*/queries?"));
    }
}
