/*
 * Holds one list row's views and binds them to a Restaurant, acting as the row's view holder. The
 * constructor looks up every view once and wires click handlers that all read the field r, so they
 * act on whichever restaurant setRestaurant last bound. Because of this, setRestaurant must run
 * before any click. Actions go through RestActions with the owning fragment's activity. Opening
 * details stores the restaurant in Michelin.current and then starts RestDetails.
 */
package uk.co.miretra.foodie.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

class RestListItemControls {
    /**
     * Null until setRestaurant runs, yet every listener dereferences it.
     */
    private Restaurant r;

    TextView tvName;
    TextView tvAddr;
    TextView tvDesc;
    TextView tvDist;
    RatingBar rbStars;
    RatingBar rbForks;
    CheckBox cbFav;
    TextView tvCuisine;
    TextView tvPrice;
    TextView tvPhone;
    ImageView ivInRest;
    ImageView ivGourmand;
    ImageView ivCheap;
    ImageView ivWeb;
    ImageView ivBook;
    ImageView ivMail;
    ImageView ivTel;
    ImageView ivShare;
    ImageView ivMap;
    /**
     * Supplies the activity for RestActions and starts the details screen.
     */
    private final Fragment fragment;

    public RestListItemControls(final Fragment fragment, View v) {
        this.fragment=fragment;
        tvName=v.findViewById(R.id.rlName);
        tvAddr=v.findViewById(R.id.rlAddress);
        tvDesc=v.findViewById(R.id.rlDesc);
        tvDist=v.findViewById(R.id.rlDistance);
        rbStars=v.findViewById(R.id.rlStars);
        rbForks=v.findViewById(R.id.rlForks);
        cbFav=v.findViewById(R.id.rlFavorite);
        tvCuisine=v.findViewById(R.id.rlCuisine2);
        tvPrice=v.findViewById(R.id.rlPrice);
        tvPhone=v.findViewById(R.id.rlPhone);
        ivInRest=v.findViewById(R.id.rl_InRest);
        ivGourmand=v.findViewById(R.id.rlGourmand);
        ivCheap=v.findViewById(R.id.rlCheap);
        ivWeb=v.findViewById(R.id.rl_action_web);
        ivBook=v.findViewById(R.id.rl_action_book);
        ivMail=v.findViewById(R.id.rl_action_mail);
        ivTel=v.findViewById(R.id.rl_action_call);
        ivShare=v.findViewById(R.id.rl_action_share);
        ivMap=v.findViewById(R.id.rl_action_map);

        //click on item description area opens details
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewdetails(r);
            }
        });
        //clicking the CheckBox toggles the favorite flag
        cbFav.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Changes only the model; the CheckBox has already toggled its own checked state
                // on the click.
                r.setFavorite(!r.isFavorite());
            }
        });
        //attach actions to buttons
        ivWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestActions.showlink(r.getUrl(),fragment.getActivity());
            }
        });

        ivBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestActions.showlink(r.getBookingUrl(),fragment.getActivity());
            }
        });

        ivMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestActions.sendmail(r,fragment.getActivity());
            }
        });

        ivTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestActions.call(r,fragment.getActivity());
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestActions.share(r,fragment.getActivity());
            }
        });

        ivMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestActions.showmap(r,fragment.getActivity());
            }
        });

    }


    void viewdetails(Restaurant curr){
        // The chosen restaurant is passed through this static field, not as an intent extra.
        Michelin.current=curr;
        Intent intent = new Intent(fragment.getActivity(), RestDetails.class);
        fragment.startActivity(intent);
}

    public void setRestaurant(Restaurant cur, MichQuery query) {
        r = cur;

        tvName.setText(cur.getNameUnderlined(), TextView.BufferType.SPANNABLE);
        tvAddr.setText(cur.getFullAddress());
        tvDesc.setText(cur.getCommentSpan(), TextView.BufferType.SPANNABLE);
        tvCuisine.setText(cur.getCuisine());
        tvPhone.setText(cur.getPhone());
        tvPrice.setText(cur.getPricesSpan(), TextView.BufferType.SPANNABLE);

        // Each badge is set both ways, VISIBLE or GONE, because a recycled row still carries the
        // previous restaurant's visibility.
        if (cur.isGourmand())
            ivGourmand.setVisibility(View.VISIBLE);
        else
            ivGourmand.setVisibility(View.GONE);
        if (cur.isCheap())
            ivCheap.setVisibility(View.VISIBLE);
        else
            ivCheap.setVisibility(View.GONE);
        // Stars show only for values 1 to 3; 0, negatives and anything above 3 hide the bar.
        if (cur.getStars() > 0 && cur.getStars() <= 3) {
            rbStars.setVisibility(View.VISIBLE);
            rbStars.setRating(cur.getStars());
        } else
            rbStars.setVisibility(View.GONE);
        rbForks.setRating(cur.getForks());
        // FORKTYPE_REST shows the in-restaurant icon in place of the fork rating.
        if (cur.getForktype() != Restaurant.FORKTYPE_REST) {
            ivInRest.setVisibility(View.GONE);
            rbForks.setVisibility(View.VISIBLE);
        } else {
            rbForks.setVisibility(View.GONE);
            ivInRest.setVisibility(View.VISIBLE);
        }
        cbFav.setChecked(cur.isFavorite());
        //set the distance only if one has been specified
        Double km,dist;
        // Distance is measured from the query's point. It falls back to the position from
        // Michelin.get() when there is no query or the query's point is exactly 0,0.
        if (query==null || (query.getLatitude() == 0 && query.getLongitude() == 0))
            dist=cur.getdistance(Michelin.get().getLatitude(), Michelin.get().getLongitude());
        else
            dist=cur.getdistance(query.getLatitude(), query.getLongitude());

        tvDist.setVisibility(View.VISIBLE);
        // A negative distance hides the label. Above 1000 the value is shown in Km with two
        // decimals, so 2345.6 becomes 2.35 Km; otherwise it is shown in metres, so 850 gives
        // 850.00 m.
        if(dist<0)
            tvDist.setVisibility(View.GONE);
        else if (dist > 1000) {
            km = dist / 1000;
            tvDist.setText(RestListFragment.df.format(km) + " Km");
        } else
            tvDist.setText(RestListFragment.df.format(dist) + " m");

        // Each contact button's visibility comes from Michelin.str2vis applied to the matching
        // field.
        ivMail.setVisibility(Michelin.str2vis(cur.getEmail()));
        ivWeb.setVisibility(Michelin.str2vis(cur.getUrl()));
        ivBook.setVisibility(Michelin.str2vis(cur.getBookingUrl()));
        ivTel.setVisibility(Michelin.str2vis(cur.getPhone()));
    }


}
