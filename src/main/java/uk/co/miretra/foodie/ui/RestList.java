/*
 * Hosts a swipeable pager with a list page and, only when Google Play services report success, a
 * map page. On creation it may first restore the shared query from saved state. It then inflates
 * the layout and attaches the pager adapter, whose pages are RestListFragment and RestMapFragment.
 */
package uk.co.miretra.foodie.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;

public class RestList extends AppCompatActivity {

    private PagerAdapter mSectionsPagerAdapter =new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount()
        {
            // Checked on every call, so the page count follows the current Play services status: 2
            // on success, 1 otherwise.
            return GooglePlayServicesUtil.isGooglePlayServicesAvailable(RestList.this)==ConnectionResult.SUCCESS?2:1;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions above 1 give null, but getCount never exceeds 2, so the pager only asks
            // for 0 and 1.
            if (position==0)
                return new RestListFragment();
            else if(position==1)
                return new RestMapFragment();
            else return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are uppercased using the device's default locale.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_list).toUpperCase(l);
                case 1:
                    return getString(R.string.title_map).toUpperCase(l);
            }
            return null;
        }
    };
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState !=null)try{
            // Saved state is restored only when a query object exists but has a null or zero id.
            // Any exception during the restore is logged, and the activity carries on.
            if (Michelin.query!=null && (Michelin.query.getId()==null || Michelin.query.getId()==0))
                MichQuery.loadFromState(savedInstanceState);
        }catch(Exception e){
            Log.d(Michelin.TAG,e.toString());
        }
        setContentView(R.layout.restlist);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.rl_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

}
