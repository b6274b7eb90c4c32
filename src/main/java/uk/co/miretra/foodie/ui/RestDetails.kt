/*
 * Shows the full details of one restaurant in a screen of labelled rows, rating bars and icons,
 * with a menu of actions on it. onCreate takes the restaurant from Michelin.current. If that is
 * null after the activity is recreated, it reloads the saved query and looks the restaurant up
 * again by the ids that onSaveInstanceState wrote. setcontrols binds the views and must run before
 * setvalues, which fills them and dereferences them with !!. Both are skipped when no restaurant
 * is found, leaving the bare layout. Menu choices are handed on to RestActions.
 */
package uk.co.miretra.foodie.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat
import uk.co.miretra.foodie.MichQuery
import uk.co.miretra.foodie.R
import uk.co.miretra.foodie.Restaurant

class RestDetails : AppCompatActivity() {

    /**
     * Set only in onCreate. When it is null, the view fields below stay null and only the map and
     * share menu items remain visible.
     */
    var mRestaurant: Restaurant? = null

    /**
     * The view references stay null until setcontrols assigns them.
     */
    var tvAdr: TextView? = null
    var ivCheap: ImageView? = null
    var tvCards: TextView? = null
    var tvCuisine: TextView? = null
    var tvDist: TextView? = null
    var ivGourmand: ImageView? = null

    var tvEmail: TextView? = null
    var tvFacilities: TextView? = null
    var tvHowToGet: TextView? = null
    var tvName: TextView? = null
    var tvOpenTimes: TextView? = null
    var tvPhone: TextView? = null
    var tvPrices: TextView? = null
    var tvRemarks: TextView? = null
    var tvSpecialities: TextView? = null
    var tvThingsToKnow: TextView? = null
    var tvWeb: TextView? = null
    var tvBooking: TextView? = null
    var ibCallPhone: ImageButton? = null

    var ibSendMail: ImageButton? = null
    var ibViewMap: ImageButton? = null
    var cbFavorite: CheckBox? = null
    var ivInRest: ImageView? = null
    var buWebSite: TextView? = null

    var trSpecRow: TableRow? = null
    var rbStars: RatingBar? = null
    var rbForks: RatingBar? = null

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The keys saved here let onCreate rebuild the restaurant when Michelin.current is null on
        // recreation. Without a restaurant only the search id is saved.
        if (mRestaurant != null) {
            savedInstanceState.putInt(IDS.RESTID.toString(), mRestaurant!!.id)
            savedInstanceState.putInt(IDS.PRODUCTID.toString(), mRestaurant!!.productid)
            savedInstanceState.putString(IDS.LANG.toString(), mRestaurant!!.language)
        }
        // Written even without a restaurant, so onCreate can still reload the query from it.
        savedInstanceState.putLong(IDS.SEARCHID.toString(), Michelin.query.id)
        super.onSaveInstanceState(savedInstanceState)
    }

    private fun setcontrols() {
        tvAdr = findViewById(R.id.rdAdr)
        tvCards = findViewById(R.id.rdCards)
        tvCuisine = findViewById(R.id.rdCuisine)
        tvEmail = findViewById(R.id.rdEmail)
        tvFacilities = findViewById(R.id.rdFacilities)
        tvHowToGet = findViewById(R.id.rdHowToGet)
        tvName = findViewById(R.id.rdName)
        tvOpenTimes = findViewById(R.id.rdOpenTimes)
        tvPhone = findViewById(R.id.rdPhone)
        tvPrices = findViewById(R.id.rdPrices)
        tvRemarks = findViewById(R.id.rdRemarks)
        tvSpecialities = findViewById(R.id.rdSpecialities)
        tvThingsToKnow = findViewById(R.id.rdThingsToKnow)
        tvWeb = findViewById(R.id.rdWebSite)
        tvBooking = findViewById(R.id.rdBookingUrl)
        tvDist = findViewById(R.id.rdDistance)
        trSpecRow = findViewById(R.id.rdSpecRow)
        cbFavorite = findViewById(R.id.rdFavorite)
        ivInRest = findViewById(R.id.rd_InRest)
        ivGourmand = findViewById(R.id.rdGourmand)
        ivCheap = findViewById(R.id.rdCheap)
        rbStars = findViewById(R.id.rdStars)
        rbForks = findViewById(R.id.rdForks)
        // Flips the stored favourite flag. The checkbox toggles its own tick, and the ?. makes the
        // click do nothing when there is no restaurant.
        cbFavorite!!.setOnClickListener { mRestaurant?.setFavorite(!mRestaurant!!.isFavorite()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rest_details)
        // The saved keys are only used when there is no current restaurant. Otherwise
        // Michelin.current is taken as it is.
        if (Michelin.current == null && savedInstanceState != null) {
            // If the saved query cannot be loaded, the existing query is kept and searched
            // instead.
            Michelin.query = MichQuery.load(savedInstanceState.getLong(IDS.SEARCHID.toString())) ?: Michelin.query
            // findResult may give null, in which case the screen is left unfilled.
            Michelin.current = Michelin.query.findResult(
                    savedInstanceState.getInt(IDS.RESTID.toString()),
                    savedInstanceState.getInt(IDS.PRODUCTID.toString()),
                    savedInstanceState.getString(IDS.LANG.toString())
            )
        }
        mRestaurant = Michelin.current
        if (mRestaurant != null) {
            setcontrols()
            setvalues()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val mi = menuInflater
        mi.inflate(R.menu.restdetail, menu)
        val item = menu.findItem(R.id.rd_action_call)
        // Each action is hidden when its field is null or empty, or when there is no restaurant,
        // so the handlers below only run for present values.
        item.isVisible = !isEmpty(mRestaurant?.phone)
        val mailitem = menu.findItem(R.id.rd_action_mail)
        mailitem.isVisible = !isEmpty(mRestaurant?.email)
        val webitem = menu.findItem(R.id.rd_action_web)
        webitem.isVisible = !isEmpty(mRestaurant?.url)
        val bookItem = menu.findItem(R.id.rd_action_book)
        bookItem.isVisible = !isEmpty(mRestaurant?.bookingUrl)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both null and "" count as empty, but a string of spaces does not.
     */
    private fun isEmpty(s: String?): Boolean {
        return s == null || s.isEmpty()
    }

    /**
     * An empty value blanks the view and hides its parent row, and a parent that is not a View is
     * ignored. A plain String is set directly. Other CharSequences, such as spans from
     * Michelin.tospan, are set as SPANNABLE so their styling stays.
     */
    private fun setTabLine(v: TextView?, s: CharSequence?) {
        if (s == null || s.isEmpty()) {
            v!!.text = s
            // hide the whole row holding the empty value
            try {
                (v.parent as View).visibility = View.GONE
            } catch (e: Exception) {
            }
        } else if (s.javaClass == String::class.java) v!!.text = s else v!!.setText(s, TextView.BufferType.SPANNABLE)
    }

    private fun getOpeningTimes(): String {
        // turns "Thh:mm..." into "hh:mm"
        fun formatTime(s: String) = Regex("^T(\\d\\d(:\\d\\d)).*").replace(s, "\$1")
        mRestaurant?.let {
            // Each day becomes "day 12:00-14:30 19:00-22:00", and days are joined with "<br>" so
            // tospan can break the lines. A null openingTimes result gives "", which hides the
            // row.
            return it.openingTimes()?.map { (d, t) ->
                "$d ${t.joinToString(" ") { "${formatTime(it.opens ?: "")}-${formatTime(it.closes ?: "")}" }}"
            }?.joinToString("<br>") ?: ""
        }
        return ""
    }

    private fun setvalues() {
        val r = mRestaurant!!
        // fullAddress is preferred, and address is the fallback when it is null.
        val addr: CharSequence? = if (r.fullAddress == null) r.address else r.fullAddress
        setTabLine(tvAdr, addr)
        setTabLine(tvCards, Michelin.tospan(r.getCards()))
        // This writes tvCards again, so this span is what shows. A row hidden by the call above
        // stays hidden, because setTabLine never makes a row visible.
        setTabLine(tvCards, r.getCardsSpan())
        setTabLine(tvCuisine, r.cuisine)
        setTabLine(tvEmail, r.email)
        setTabLine(tvFacilities, Michelin.tospan(r.getFacilities()))
        setTabLine(tvHowToGet, r.getHowToget())
        setTabLine(tvName, r.getName())
        setTabLine(tvOpenTimes, Michelin.tospan(getOpeningTimes()))
        setTabLine(tvPhone, r.phone)
        setTabLine(tvPrices, r.getPricesSpan())
        setTabLine(tvRemarks, r.getCommentSpan())
        setTabLine(tvSpecialities, Michelin.tospan(r.specialities))
        setTabLine(tvThingsToKnow, Michelin.tospan(r.getToknow()))
        setTabLine(tvWeb, r.url)
        setTabLine(tvBooking, r.bookingUrl)
        cbFavorite!!.isChecked = r.isFavorite()
        // With FORKTYPE_REST the in-restaurant icon replaces the forks rating bar.
        if (r.forktype == Restaurant.FORKTYPE_REST) {
            ivInRest!!.visibility = View.VISIBLE
            rbForks!!.visibility = View.GONE
        }
        if (r.isGourmand) ivGourmand!!.visibility = View.VISIBLE
        if (r.isCheap) ivCheap!!.visibility = View.VISIBLE
        rbStars!!.rating = r.stars.toFloat()
        // Only 1 to 3 stars show the bar. Zero, negative values or values above 3 (for example 5)
        // hide it.
        if (r.stars > 0)
            if (r.stars <= 3) {
                rbStars!!.visibility = View.VISIBLE
                rbStars!!.rating = r.stars.toFloat()
            } else
                rbStars!!.visibility = View.GONE
        else
            rbStars!!.visibility = View.GONE
        rbForks!!.rating = r.forks.toFloat()
        // A negative distance hides the distance line. Only values strictly above 1000 are divided
        // by 1000 and labelled Km, so exactly 1000 shows as "1000.00 m".
        val dist = r.getdistance(Michelin.get().latitude, Michelin.get().longitude)
        if (dist < 0)
            tvDist!!.visibility = View.GONE
        else if (dist > 1000)
            tvDist!!.text = "${df.format(dist / 1000)} Km"
        else
            tvDist!!.text = "${df.format(dist)} m"
    }

    /**
     * The !! on web and book relies on those items being hidden when there is no restaurant. Map
     * and share pass mRestaurant to RestActions even when it is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rd_action_map -> RestActions.showmap(mRestaurant, this)
            R.id.rd_action_call -> RestActions.call(mRestaurant, this)
            R.id.rd_action_mail -> RestActions.sendmail(mRestaurant, this)
            R.id.rd_action_web -> RestActions.showlink(mRestaurant!!.url, this)
            R.id.rd_action_book -> RestActions.showlink(mRestaurant!!.bookingUrl, this)
            R.id.rd_action_share -> RestActions.share(mRestaurant, this)
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks every listed action as handled. Unknown ids go to the superclass.
        return true
    }

    /**
     * The toString names of these constants serve as the Bundle keys, shared by
     * onSaveInstanceState and onCreate.
     */
    private enum class IDS {
        RESTID, PRODUCTID, LANG, SEARCHID
    }

    companion object {
        /**
         * A single format shared by every instance. It always prints two decimals, as in "0.50".
         */
        @SuppressLint("ConstantLocale")
        val df = DecimalFormat("0.00")
    }
}
