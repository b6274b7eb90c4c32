/*
 * Models one restaurant listing and keeps it in step with the local restaurants table. A
 * Restaurant is built from a datasheet JSON object, from a RestaurantV2 record, or from a stored
 * row through fromCursor and FromDb. detailsfromjson can add detail fields later. writetodb and
 * mergefromdb reconcile an instance with its stored row, keyed by id, productid and language, and
 * keep whichever detail set has the later timestamp. Text fields become Spanned objects lazily
 * through Michelin.tospan and are cached, with setters clearing the cache. Companion helpers
 * search names, list cuisines and keep a static observer list that is told when a favorite flag
 * changes.
 */
package uk.co.miretra.foodie

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.text.Spanned
import android.util.Log
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.miretra.foodie.ui.Michelin
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.text.Regex

class Restaurant {
    /**
     * Listener added through addObserver; setFavorite calls onFavToggle on every registered
     * observer after the flag is stored.
     */
    interface RestObserver {
        fun onFavToggle(r: Restaurant?)
    }

    /**
     * language, id and productid together form the row key used by dbKey, FromDb and every where
     * clause here; both non-database constructors set language to the empty string.
     */
    var language: String? = null
        private set
    /**
     * Coordinates in degrees; 0.0 for both means unknown, which getdistance reports as -1.
     */
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set
    private var name: String? = null
    var address: String? = null
        private set
    var zipcode: String? = null
        private set
    var city: String? = null
        private set
    var country: String? = null
        private set
    var country_mich: String? = null
        private set
    var phone: String? = null
        private set
    // relative links are completed with the Michelin guide host
    var url: String? = null
        get() {
            val u = field ?: return null
            return if (Regex("^http(s)?://.*").matches(u)) field else "https://guide.michelin.com" + field
        }
        private set
    var email: String? = null
        private set
    var cuisine: String? = null
        private set
    private var comment: String? = null
    private var cards: String? = null
    var tubeimg: String? = null
        private set
    var stars = 0
        private set
    var forks = 0
        private set
    var forktype = 0
        private set
    var starsimg: String? = null
        private set
    var starsalt: String? = null
        private set
    var forksimg: String? = null
        private set
    var forksalt: String? = null
        private set
    var isGourmand = false
        private set
    var isCheap = false
        private set
    /**
     * Private so that changes go through setFavorite, which also writes the database and notifies
     * observers.
     */
    private var favorite = false
    /**
     * True once the object is known to have a row; it decides whether writetodb inserts or
     * updates.
     */
    var isSaved = false
        private set
    /**
     * Both timestamps start as Date(0) placeholders, because an empty string fails to parse, and
     * are replaced when data is loaded; mergedetail compares timestamp_detail to pick the newer
     * detail set.
     */
    var timestamp: MyDate
        private set
    var timestamp_detail: MyDate
        private set
    /**
     * Set when detail fields came from JSON, from a RestaurantV2, or from a row with a stored
     * detail timestamp.
     */
    var isDetailloaded = false
        private set
    private var facilities: String? = null
    var closingtimes: String? = null
        private set
    private var toknow: String? = null
    private var prices: String? = null
    /**
     * Cached spans: each getter builds its span once, and the matching setter resets it to null so
     * the next read rebuilds it from the new text.
     */
    var pricesspan: Spanned? = null
    var namespan: Spanned? = null
    var specialities: String? = null
        private set
    var commentspan: Spanned? = null
    var cardsspan: Spanned? = null
    var tubestation: String? = null
        private set
    var howtoget: Spanned? = null
    /**
     * Stamp of the last search that saw this restaurant; isSaved(searchstamp) is true only when it
     * matches.
     */
    private var lastsearch: Long = 0

    var poiId: String? = null
        private set
    var bookingUrl: String? = null
        private set
    private var cuisineSlug: String? = null

    @JvmField
    var id = 0
    @JvmField
    var productid = 0

    /**
     * Reads fields without throwing: a missing or non-convertible key yields 0, the empty string
     * or 0.0, so optional datasheet fields can be read directly.
     */
    class JSONwrapper(var jo: JSONObject) {
        fun getInt(n: String?): Int {
            return try {
                jo.getInt(n)
            } catch (e: JSONException) {
                0
            }
        }

        fun getString(n: String?): String {
            return try {
                jo.getString(n)
            } catch (e: JSONException) {
                ""
            }
        }

        fun getDouble(n: String?): Double {
            return try {
                jo.getDouble(n)
            } catch (e: JSONException) {
                // Only getDouble logs the failure; a missing coordinate then reads as 0.0, which
                // getdistance treats as unknown.
                Log.d(Michelin.TAG, e.toString())
                0.0
            }
        }
    }

    /**
     * Wraps a Date with a database text form, yyyyMMddHHmmss, through toString and the String
     * constructor, plus display forms in the device's date and time formats.
     */
    class MyDate {
        var d: Date?

        constructor() {
            d = Date()
        }

        @SuppressLint("SimpleDateFormat")
        constructor(timestamp: String?) {
            d = try {
                dateFormat.parse(timestamp)
            } catch (e: ParseException) {
                Date(0)
            }
        }

        val date: String
            get() = df.format(d)
        val time: String
            get() = tf.format(d)

        /**
         * Backs the < operator used in mergedetail; a null argument is compared against the epoch,
         * so any later date is greater.
         */
        operator fun compareTo(date2: MyDate?): Int {
            return if (date2 == null) d!!.compareTo(Date(0)) else d!!.compareTo(date2.d)
        }

        @JvmOverloads
        fun subtract(date2: MyDate, unit: Char = 'd'): Long {
            var delta = Date.parse(d!!.toGMTString()) - Date.parse((date2.d)!!.toGMTString())
            if (unit == 's') return delta / 1000
            if (unit == 'm') return delta / 60000
            if (unit == 'h') return delta / 3600000
            if (unit == 'd') return delta / 86400000
            if (unit == 'u') return delta
            delta -= Date.parse((date2.d)!!.toGMTString())
            return delta
        }

        /**
         * Formatting failures, for instance when d is null, give the empty string.
         */
        override fun toString(): String {
            return try {
                dateFormat.format(d)
            } catch (e: Exception) {
                ""
            }
        }

        companion object {
            /**
             * The formatters are created once, when MyDate is first used; df and tf take the date
             * and time formats of the application context from Michelin.get().
             */
            @SuppressLint("SimpleDateFormat")
            private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            private val df = android.text.format.DateFormat
                .getDateFormat(Michelin.get().applicationContext)
            private val tf = android.text.format.DateFormat
                .getTimeFormat(Michelin.get().applicationContext)
        }
    }

    /**
     * Arguments for "id=? and productid=? and language=?", in that order; delete, the update in
     * writetodb and setFavorite share it.
     */
    private val dbKey: Array<String?>
        private get() =  // where clause arguments
            arrayOf(id.toString(), Integer.toString(productid), language)


    /**
     * Builds a full listing from a result whose first datasheets entry holds the fields; poi_id
     * and datasheets are read directly and throw JSONException when missing, while each datasheet
     * field falls back through JSONwrapper.
     */
    @Throws(JSONException::class)
    constructor(rs: JSONObject) {
        timestamp = MyDate("")
        timestamp_detail = MyDate("")
        poiId = rs.getString("poi_id")
        val dts = rs.getJSONArray("datasheets").getJSONObject(0)
        val jo = JSONwrapper(dts)
        id = jo.getInt("dts_id")
        // The RestaurantV2 constructor sets the same productid and empty language, so records from
        // both sources share one key form.
        productid = 4112
        language = ""
        name = jo.getString("name")
        address = jo.getString("address")
        zipcode = jo.getString("postcode")
        city = jo.getString("city")
        country = jo.getString("sK")
        country_mich = jo.getString("zone")
        phone = jo.getString("phone")
        url = jo.getString("web")
        email = jo.getString("email")
        latitude = jo.getDouble("Hg")
        longitude = jo.getDouble("Ic")
        prices = formatPrice(jo)
        cuisine = jo.getString("cooking_lib")
        comment = jo.getString("description")
        forks = jo.getInt("rating")
        // Maps the rating code to a fork count and type: below 17 the count is rating - 11 with
        // the default black type, e.g. 13 gives 2; 17 to 21 gives blue forks at rating - 16, e.g.
        // 18 gives 2; 504 keeps the value with the restaurant type; anything else clears the
        // count.
        if (forks < 17) forks = forks - 11 else if (forks < 22) {
            forktype = FORKTYPE_BLUE
            forks = forks - 16
        } else if (forks == 504) forktype = FORKTYPE_REST else forks = 0
        stars = jo.getInt("michelin_stars")
        isGourmand = jo.getInt("bib_gourmand") > 0
        isCheap = jo.getInt("good_value_menu") > 0
        howtoget = null
        // This is a plain label; openingTimes can decode closingtimes only when it holds
        // HoursOfOperation JSON.
        closingtimes = jo.getString("opening_times_label")
        specialities = jo.getString("specialite")
        facilities = jo.getString("facilities_general")
        toknow = jo.getString("nota_bene")
        cards = jo.getString("payment_mod")
        isDetailloaded = true
        // Both timestamps get the same new MyDate, so this data counts as freshly detailed in a
        // later mergedetail.
        timestamp = MyDate()
        timestamp_detail = timestamp
    }

    @Throws(IOException::class)
    constructor(v2: RestaurantV2) {
        timestamp = MyDate("")
        timestamp_detail = MyDate("")
        poiId = ""
        id = v2.identifier.toInt()
        productid = 4112
        language = ""
        name = v2.name
        address = v2.street
        zipcode = v2.postcode
        city = v2.city.name
        country = v2.country.name
        country_mich = v2.area_name
        phone = v2.phone
        url = v2.url
        email = ""
        latitude = v2._geoloc.lat.toDouble()
        longitude = v2._geoloc.lng.toDouble()
        bookingUrl = v2.booking_url
        // Opening hours are stored as HoursOfOperation JSON text so they fit the closingtimes
        // column; openingTimes decodes them back.
        closingtimes = if (v2.hours_of_operation == null) "" else
            Json.encodeToString(HoursOfOperation.serializer(), v2.hours_of_operation!!)
        prices = v2.price_category.label
        // Only the first cuisine is kept; with none, label and slug become empty, which keeps the
        // row out of the cuisines and cuisineSlugs lists.
        if (v2.cuisines.getOrNull(0) != null) {
            cuisine = v2.cuisines.get(0)!!.label
            cuisineSlug = v2.cuisines.get(0)!!.slug
        } else {
            cuisine = ""
            cuisineSlug = ""
        }
        comment = v2.main_desc

        forks = 0
        isCheap = v2.good_menu > 0

        stars = 0
        isGourmand = false
        // The award sets at most one of the star count or the Bib Gourmand flag; selected leaves
        // both cleared.
        when (v2.michelin_award) {
            MichelinAward.BIB_GOURMAND -> isGourmand = true
            MichelinAward.ONE_STAR -> stars = 1
            MichelinAward.TWO_STARS -> stars = 2
            MichelinAward.THREE_STARS -> stars = 3
            MichelinAward.selected -> {}
        }
        howtoget = null
        specialities = ""
        // Facility labels are joined with HTML line breaks, e.g. labels A and B give A<br>B.
        facilities = v2.facilities.joinToString("<br>") { it.label }
        toknow = ""
        cards = ""
        isDetailloaded = true
        timestamp = MyDate()
        timestamp_detail = timestamp
    }

    /**
     * Returns open days from Monday to Sunday, each paired with its non-closed entries; days with
     * no open entry are left out. Any decoding failure, including null or empty closingtimes,
     * gives null rather than an empty list.
     */
    fun openingTimes(): List<Pair<String, List<Day>>>? {
        return try {
            val v2 =
                Json.decodeFromString<HoursOfOperation>(HoursOfOperation.serializer(), closingtimes ?: "")
            val ret: MutableList<Pair<String, List<Day>>> =
                ArrayList()
            addDay(ret, "monday", v2.monday)
            addDay(ret, "tuesday", v2.tuesday)
            addDay(ret, "wednesday", v2.wednesday)
            addDay(ret, "thursday", v2.thursday)
            addDay(ret, "friday", v2.friday)
            addDay(ret, "saturday", v2.saturday)
            addDay(ret, "sunday", v2.sunday)
            ret
        } catch (e: Exception) {
            null
        }
    }

    private fun addDay(ret: MutableList<Pair<String, List<Day>>>, day: String, days: List<Day>) {
        val open: MutableList<Day> = ArrayList()
        for (d in days) if (!d.closed) open.add(d)
        if (open.size > 0) ret.add(Pair(day, open))
    }

    /**
     * Great-circle distance in metres by the haversine formula on a sphere of radius 6,371 km;
     * points one degree of latitude apart give 6.371e6 × π/180 ≈ 111,195 m. Either point at 0,0
     * gives -1.
     */
    fun getdistance(latitude2: Double, longitude2: Double): Double {
        if (longitude2 == 0.0 && latitude2 == 0.0 || longitude == 0.0 && latitude == 0.0) return -1.0
        val dLat = Math.toRadians(latitude - latitude2)
        val dLon = Math.toRadians(longitude - longitude2)
        val a = sin(dLat / 2).pow(2.0) + (sin(dLon / 2).pow(2.0)
                * cos(Math.toRadians(latitude2)) * cos(Math.toRadians(latitude)))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return 6.371e6 * c
    }

    fun getName(): String? {
        return name
    }

    /**
     * Clears the cached underlined span so nameUnderlined rebuilds it from the new name.
     */
    fun setName(name: String?) {
        this.name = name
        namespan = null
    }

    fun getPrices(): String? {
        return prices
    }

    /**
     * Uses meal_price when it is present; otherwise it builds a range from the minimum price, the
     * maximum price and the currency, e.g. 20, 45 and EUR give "20 to 45 EUR".
     */
    private fun formatPrice(jo: JSONwrapper): String? {
        var prices = jo.getString("meal_price")
        if (prices == "") prices = String.format(
            "%s to %s %s",
            jo.getString("price_min_gm21"),
            jo.getString("price_max_gm21"),
            jo.getString("currency")
        )
        return prices
    }

    fun setPrices(prices: String?) {
        this.prices = prices
        pricesspan = null
    }

    /**
     * Used by fromCursor, which fills the fields from a row; the placeholders initialise the
     * non-null timestamps.
     */
    private constructor() {
        timestamp = MyDate("")
        timestamp_detail = MyDate("")
    }

    override fun toString(): String {
        return Integer.toString(id) + "," + name + "," + forks
    }

    fun getComment(): String? {
        return comment
    }

    fun setComment(comment: String?) {
        this.comment = comment
        commentspan = null
    }

    val fullAddress: CharSequence
        get() = "$address - $zipcode $city"

    @Synchronized
    fun writetodb() {
        val wrdb = RestDatabase.get().wrdb
        val values = ContentValues()
        // An unsaved object first looks for an existing row; if one is found, it switches to
        // update mode and takes the stored detail fields when they are newer.
        if (!isSaved) {
            val savedrest = FromDb(id, productid, language)
            if (savedrest != null) {
                isSaved = true
                mergedetail(savedrest)
            }
        }
        if (!isSaved) {
            values.put("id", id)
            values.put("productid", productid)
            values.put("language", language)
        }
        values.put("latitude", latitude)
        values.put("longitude", longitude)
        values.put("name", name)
        values.put("address", address)
        values.put("zipcode", zipcode)
        values.put("city", city)
        values.put("country", country)
        values.put("country_mich", country_mich)
        values.put("phone", phone)
        values.put("url", url)
        values.put("email", email)
        values.put("prices", prices)
        values.put("comment", comment)
        values.put("specialities", specialities)
        values.put("cuisine", cuisine)
        values.put("tubeimg", tubeimg)
        values.put("tubestation", tubestation)
        values.put("facilities", facilities)
        values.put("cards", cards)
        values.put("closingtimes", closingtimes)
        values.put("pricerange", "")
        values.put("timestamp", timestamp.toString())
        values.put("timestampdet", timestamp_detail.toString())
        values.put("gourmand", isGourmand)
        values.put("cheap", isCheap)
        values.put("favorite", favorite)
        values.put("stars", stars)
        values.put("forks", forks)
        values.put("forktype", forktype)
        values.put("toknow", toknow)
        values.put("poi_id", poiId)
        values.put("cuisineSlug", cuisineSlug)
        values.put("bookingUrl", bookingUrl)
        if (!isSaved) {
            values.put("id", id)
            values.put("productid", productid)
            values.put("language", language)
            // An insert failure returns -1 and is only logged; isSaved is set afterwards either
            // way.
            if (wrdb.insert("restaurants", null, values) == -1L) Log.d(
                Michelin.TAG,
                wrdb.toString()
            )
        } else wrdb.update("restaurants", values, "id=? and productid=? and language=?", dbKey)
        isSaved = true
    }

    private fun mergedetail(oldr: Restaurant) {
        // Takes stored details only when the stored row has details with a later detail timestamp;
        // data stamped now keeps its own fields over an older row.
        if (oldr.isDetailloaded && timestamp_detail < oldr.timestamp_detail) {
            phone = oldr.phone
            closingtimes = oldr.closingtimes
            specialities = oldr.specialities
            facilities = oldr.facilities
            setCards(oldr.cards)
            tubeimg = oldr.tubeimg
            tubestation = oldr.tubestation
            isDetailloaded = oldr.isDetailloaded
            timestamp_detail = oldr.timestamp_detail
        }
    }

    /**
     * Copies favorite and any newer details from the stored row once; after isSaved is true the
     * call does nothing.
     */
    fun mergefromdb() {
        if (isSaved) return
        val savedrest = FromDb(id, productid, language)
        if (savedrest != null) {
            isSaved = true
            favorite = savedrest.favorite
            mergedetail(savedrest)
        }
    }

    fun delete() {
        RestDatabase.get().wrdb
            .delete("restaurants", "id=? and productid=? and language=?", dbKey)
    }

    @Throws(JSONException::class)
    fun detailsfromjson(jo: JSONObject) {
        var p = jo.getString("telInternationalNumber")
        if (p != "") phone = p
        val info = jo.getJSONArray("vE")
        closingtimes = readJSArray(info, 3)
        specialities = readJSArray(info, 8)
        facilities = readJSArray(info, 10)
        toknow = readJSArray(info, 11)
        setCards(readJSArray(info, 12))
        p = readJSArray(info, 14)
        // Position 14 holds an img tag then the station: for <img src="t.gif">Bank, group 1 is
        // t.gif and group 2 is Bank; text without src= clears both.
        val ta = splittube.matcher(p)
        if (ta.find()) {
            tubeimg = ta.group(1)
            tubestation = ta.group(2)
        } else {
            tubeimg = ""
            tubestation = ""
        }
        isDetailloaded = true
        // The new detail timestamp lets these fields win a later mergedetail against older stored
        // details; howtoget is cleared so it rebuilds from the new tube fields.
        timestamp_detail = MyDate()
        howtoget = null
    }

    fun isSaved(searchstamp: Long): Boolean {
        return isSaved && searchstamp == lastsearch
    }

    fun setLastsearch(lastsearch: Long) {
        this.lastsearch = lastsearch
    }

    private fun setCards(cards: String?) {
        cardsspan = null
        this.cards = cards
    }

    fun isFavorite(): Boolean {
        return favorite
    }

    /**
     * An unsaved object is written whole, which creates its row; a saved one updates only the
     * favorite column. Observers are told afterwards, in the order they were added.
     */
    fun setFavorite(favorite: Boolean) {
        this.favorite = favorite
        if (!isSaved) {
            writetodb()
        } else {
            val wrdb = RestDatabase.get().wrdb
            val values = ContentValues()
            values.put("favorite", favorite)
            wrdb.update("restaurants", values, "id=? and productid=? and language=?", dbKey)
        }
        for (o in mObservers) o.onFavToggle(this)
    }

    fun getCardsSpan(): CharSequence? {
        if (cardsspan == null) {
            // A null cards field returns an empty string without caching, so a later setCards is
            // still picked up.
            if (cards == null) return ""
            // Separators become spaces and each known card code becomes an image tag, e.g.
            // CB_VISA|CB_MC yields two img tags separated by a space.
            val csp = cards!!.replace("\\|".toRegex(), " ")
            .replace("CB_AE", "<img src=\"rg/063.gif\">")
            .replace("CB_DC", "<img src=\"rg/064.gif\">")
            .replace("CB_VISA", "<img src=\"rg/066.gif\">")
            .replace("CB_MC", "<img src=\"rg/132.gif\">")

            cardsspan = Michelin.tospan(csp)
        }
        return cardsspan
    }

    fun getCommentSpan(): CharSequence? {
        if (commentspan == null) commentspan = Michelin.tospan(comment)
        return commentspan
    }

    fun getPricesSpan(): CharSequence? {
        // Each backslash followed by digits becomes an image named by those digits, so a backslash
        // and 3 become an img tag for rg/3.gif; prices must be non-null here or !! throws.
        if (pricesspan == null) pricesspan = Michelin.tospan(
            prices!!.replace("\\\\([0-9]+)".toRegex(), "<img src=\"rg/$1.gif\">")
        )
        return pricesspan
    }

    /**
     * Splits on | and passes each non-empty piece through Facilities.decode, joining the results
     * with commas. Empty input gives the empty string; non-empty input with no piece, such as ||,
     * returns the raw facilities text.
     */
    private fun decode_mich(codestring: String): String {
        if (codestring == "") return ""
        val sb = StringBuilder()
        val m = Pattern.compile("([^|]+)").matcher(codestring)
        var first = true
        while (m.find()) {
            if (!first) sb.append(",")
            first = false
            sb.append(Facilities.decode(m.group(0)))
        }
        if (first) sb.append(facilities)
        return sb.toString()
    }

    fun getFacilities(): String {
        return decode_mich(facilities ?: "")
    }

    fun getToknow(): String {
        return decode_mich(toknow ?: "")
    }

    fun getCards(): String? {
        return cards
    }

    fun getHowToget(): CharSequence? {
        // Built only when a tube image is known: the img tag followed by the station text, cached
        // until detailsfromjson clears it.
        if (howtoget == null && tubeimg != null && tubeimg != "") howtoget =
            Michelin.tospan("<img src=\"" + tubeimg + "\">" + tubestation)
        return howtoget
    }

    /**
     * Built from id and productid only; poiId plays no part.
     */
    val michelinLink: String
        get() = "https://www.viamichelin.com/web/Restaurants#description@poi=" + id + "_" + productid


    val nameUnderlined: Spanned?
        get() {
            if (namespan == null) namespan = Michelin.tospan("<u>$name</u>")
            return namespan
        }

    /**
     * Orders by distance from the position held by Michelin.get(), which is read again on every
     * comparison; unknown positions give -1 and sort first, e.g. -1 against 500 m gives a negative
     * diff.
     */
    class RestDistComparator : Comparator<Restaurant> {
        override fun compare(r1: Restaurant, r2: Restaurant): Int {
            val latref = Michelin.get().latitude
            val lonref = Michelin.get().longitude
            val diff = r1.getdistance(latref, lonref) - r2.getdistance(latref, lonref)
            return if (diff > 0) 1 else if (diff < 0) -1 else 0
        }
    }

    /**
     * Calls the lazy span getters so their caches are filled; the spans built for specialities and
     * facilities are discarded.
     */
    fun preload() {
        nameUnderlined
        getPricesSpan()
        getCommentSpan()
        getHowToget()
        getCardsSpan()
        Michelin.tospan(specialities)
        Michelin.tospan(facilities)
    }

    /**
     * Any failure, such as an index past the end, reads as the empty string.
     */
    private fun readJSArray(ja: JSONArray, i: Int): String {
        var ret = ""
        try {
            ret = ja.getString(i)
        } catch (e: Exception) {
        }
        return ret
    }

    companion object {
        const val FORKTYPE_BLACK = 0
        const val FORKTYPE_BLUE = 1
        const val FORKTYPE_REST = 2

        @JvmStatic
        fun fromCursor(c: Cursor): Restaurant? {
            try {
                val r = Restaurant()
                r.id = c.getInt(0)
                r.productid = c.getInt(1)
                r.language = c.getString(2)
                r.latitude = c.getDouble(3)
                r.longitude = c.getDouble(4)
                r.setName(c.getString(5))
                r.address = c.getString(6)
                r.zipcode = c.getString(7)
                r.city = c.getString(8)
                r.country = c.getString(9)
                r.country_mich = c.getString(10)
                r.phone = c.getString(11)
                r.url = c.getString(12)
                r.email = c.getString(13)
                r.setPrices(c.getString(14))
                r.setComment(c.getString(15))
                r.specialities = c.getString(16)
                r.cuisine = c.getString(17)
                r.tubeimg = c.getString(18)
                r.tubestation = c.getString(19)
                r.facilities = c.getString(20)
                r.setCards(c.getString(21))
                r.closingtimes = c.getString(22)
                r.timestamp = MyDate(c.getString(24))
                r.timestamp_detail = MyDate(c.getString(25))
                // Column 25 holds the detail timestamp as "yyyyMMddHHmmss" text; SQLite converts
                // it to a long here (an int would overflow), so any stored detail timestamp sets
                // isDetailloaded, while null or empty text reads as 0 and leaves it false.
                if (c.getLong(25) > 0) r.isDetailloaded = true
                r.isGourmand = c.getInt(26) != 0
                r.isCheap = c.getInt(27) != 0
                r.favorite = c.getInt(28) != 0
                r.stars = c.getInt(29)
                r.forks = c.getInt(30)
                r.forktype = c.getInt(31)
                r.toknow = c.getString(32)
                r.poiId = c.getString(33)
                r.cuisineSlug = c.getString(34)
                r.bookingUrl = c.getString(35)
                r.isSaved = true
                return r
            } catch (e: Exception) {
                return null
            }
        }

        @JvmStatic
        fun FromDb(id: Int, productid: Int, language: String?): Restaurant? {
            var r: Restaurant? = null
            val favdb = RestDatabase.get()
            // cells to retrieve
            val cellnames = "select * from restaurants"
            // select condition
            val selection = "where id = ? and productid = ? and language = ?"
            // where clause arguments
            val selectionArgs = arrayOf(
                id.toString(), Integer.toString(productid), language
            )
            // actual query
            val query = "$cellnames $selection;"
            val dbCursor = favdb.rodb.rawQuery(query, selectionArgs)
            if (dbCursor.count > 0) {
                dbCursor.moveToFirst()
                r = fromCursor(dbCursor)
            }
            dbCursor.close()
            return r
        }

        /**
         * Shared by every Restaurant; addObserver and removeObserver edit it, and setFavorite
         * walks it.
         */
        var mObservers: ArrayList<RestObserver> = ArrayList<RestObserver>()

        /**
         * Group 1 is the src value; group 2 is everything after the closing > of that tag.
         */
        val splittube: Pattern = Pattern.compile("src=\"([^\"]+)\"[^>]*>(.*)")

        @JvmStatic
        fun findRestaurants(name: String?, maxHits: Int): ArrayList<String>? {
            var ret: ArrayList<String>? = null
            if (name == null || name.length == 0) return ret
            var max = maxHits
            var dbcursor: Cursor?
            try {
                // where clause arguments
                val query =
                    "select name from restaurants where name like ? order by name;"

                val db = RestDatabase.get()
                dbcursor =
                    db.rodb.rawQuery(query, arrayOf("%$name%"))
                if (dbcursor == null || dbcursor.count <= 0) {
                    dbcursor?.close()
                    return ret
                }
                ret = ArrayList()
            } catch (e: Exception) {
                return ret
            }
            try {
                // The count check runs after moveToNext, so reading stops once max reaches zero;
                // e.g. maxHits 2 with five matches gives two names. A read failure keeps the names
                // collected so far.
                while (dbcursor.moveToNext() && max-- > 0) ret!!.add(dbcursor.getString(0))
            } catch (e: Exception) {
            }
            dbcursor.close()
            return ret
        }

        @JvmStatic
        val cuisines: Array<String?>
            get() {
                // Index 0 is an empty entry, followed by the distinct non-empty cuisine labels in
                // order; if the query fails before the array is built, only the empty entry is
                // returned.
                var ret: Array<String?> = arrayOf("")
                try {
                    val db = RestDatabase.get()
                    val cursor =
                        db.rodb.rawQuery("select distinct cuisine from restaurants where cuisine <> '' order by cuisine;", null)
                    val entries = cursor.count
                    ret = arrayOfNulls(entries + 1)
                    ret[0] = ""
                    for (i in 1..entries) {
                        cursor.moveToNext()
                        ret[i] = cursor.getString(0)
                    }
                    cursor.close()
                } catch (e: Exception) {
                }
                return ret
            }

        @JvmStatic
        val cuisineSlugs: List<SpinnerItem>
            get() {
                val ret: MutableList<SpinnerItem> = ArrayList()

                // The first item has an empty slug and a generic label, followed by distinct slug
                // and label pairs from rows where both are non-empty, sorted by label; a failure
                // keeps the items read so far.
                ret.add(SpinnerItem("", "Any type of cuisine"))

                try {
                    val db = RestDatabase.get()
                    val cursor =
                        db.rodb.rawQuery(
                            "select distinct cuisineSlug,cuisine from restaurants where cuisine <> '' and cuisineSlug <> '' order by cuisine;",
                            null
                        )
                    val entries = cursor.count
                    for (i in 1..entries) {
                        cursor.moveToNext()
                        val slug = cursor.getString(0)
                        val label = cursor.getString(1)
                        ret.add(SpinnerItem(slug, label))
                    }
                    cursor.close()
                } catch (e: Exception) {
                }
                return ret
            }

        @JvmStatic
        fun addObserver(o: RestObserver) {
            // Duplicates are ignored, so each observer is notified once per toggle.
            if (!mObservers.contains(o)) mObservers.add(o)
        }

        @JvmStatic
        fun removeObserver(o: RestObserver) {
            mObservers.remove(o)
        }
    }
}
