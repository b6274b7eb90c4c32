/*
 * Hosts the app's main screen: a four-page swipeable pager of favorites, web search, saved
 * searches and database search, inside a navigation drawer. onCreate asks for the location
 * permissions, builds the drawer with initMenu, attaches the pager adapter and opens on the search
 * page. When the launch intent carries a URI, a background lookup finds that restaurant and hands
 * it to the details screen through Michelin's static fields. The keyboard is hidden when the pager
 * settles on a page without text input or when the drawer opens. mDrawerToggle is created in
 * onCreate because onPostCreate, onConfigurationChanged and onOptionsItemSelected all use it.
 */
package uk.co.miretra.foodie.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

public class Main extends AppCompatActivity {
    /**
     * Pager positions. The adapter, the drawer actions and the keyboard listener all address pages
     * by these values, so changing one changes which fragment that position shows everywhere.
     */
    protected static final int FAVORITES = 0;
    protected static final int SEARCH = 1;
    protected static final int SEARCHES = 2;
    protected static final int SEARCHDB = 3;
    /**
     * Request codes returned to onRequestPermissionsResult, where both are handled the same way.
     */
    private static final int FINELOCATION_REQUEST_CODE = 1;
    private static final int COARSELOCATION_REQUEST_CODE = 2;
    /**
     * Created during field initialisation on the UI thread, so runnables posted to it from
     * loadRest's worker thread run on the main thread, where starting activities is allowed.
     */
    private Handler mHandler=new Handler();
    private ViewPager mViewPager;
    private PagerAdapter mSectionsPagerAdapter;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * FragmentPagerAdapter calls getItem only when it has no fragment for a position, so each case
	 * builds a new instance. getCount returns 4, so positions outside 0..3 never reach the switch.
	 */
	void createAdapter(){
		mSectionsPagerAdapter=new FragmentPagerAdapter(getSupportFragmentManager()){
                @Override
                public Fragment getItem(int position) {
                    switch(position){
                        case FAVORITES: return new FavoritesFragment();
                        case SEARCH: return new SearchFragment();
                        case SEARCHES:return new SearchListFragment();
                        case SEARCHDB:return new SearchDbFragment();
                }
                    return null;
                }
                @Override
                public int getCount() {
                    // Show 4 total pages.
                    return 4;
                }
                // Each title is upper-cased with the device's default locale, so case rules follow
                // the user's language.
                @Override
                public CharSequence getPageTitle(int position) {
                    Locale l = Locale.getDefault();
                    switch (position) {
                        case FAVORITES:
                            return getString(R.string.title_favorites).toUpperCase(l);
                        case SEARCH:
                            return getString(R.string.title_search).toUpperCase(l);
                        case SEARCHES:
                            return getString(R.string.title_searchlist).toUpperCase(l);
                        case SEARCHDB:
                            return getString(R.string.title_searchdb).toUpperCase(l);
                    }
                    return null;
                }
            };
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each permission is requested on its own, so the user may see two prompts.
        // requestPermissions returns at once, so the rest of onCreate runs before any answer
        // arrives. Location setup is redone later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINELOCATION_REQUEST_CODE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, COARSELOCATION_REQUEST_CODE);
        }

        // initMenu must come after setContentView because it looks up the drawer and list views in
        // this layout.
        setContentView(R.layout.main);
        this.initMenu();

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.main_frame_container);
        createAdapter();
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Opens on the web search page instead of position 0. Passing false skips the scroll
        // animation.
        mViewPager.setCurrentItem(SEARCH,false);

        //hide keyboard in relevant instances
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
        	@Override
        	public void onPageScrollStateChanged(int state) {
        		// Acts only once a swipe has fully settled, so pages passed mid-swipe do not hide
        		// the keyboard.
        		if(state==ViewPager.SCROLL_STATE_IDLE){
        			int idx=mViewPager.getCurrentItem();
        			if(idx==FAVORITES || idx==SEARCHES)
        				hideSoftKeyboard();
        		}
        	}
        });
        // Only a fresh start opens the link. After recreation, for example on rotation, the saved
        // state is non-null and a second details screen is not launched.
        if(savedInstanceState==null){
        	Intent i=getIntent();
            Uri iData=i.getData();
	    	if(iData!=null)
        		loadRest(iData);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case FINELOCATION_REQUEST_CODE:
            case COARSELOCATION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // re-initialise the location listener
                        Michelin.get().newLocationListener();
                    }
                }
                break;
        }
    }

    //loads the restaurant coming from clicking a restaurant link
    private void loadRest(final Uri iData){
        // The lookup runs on its own thread because it reads the local database and may query the
        // web. The web is queried only when the database gives a null or empty result. Matching
        // the restaurant and opening the screen happen on the UI thread through mHandler.
        new Thread() {
            @Override
            public void run() {
            	final MichQuery query = MichQuery.loadFromUrl(iData);
            	try {
            		query.querydb();
            		if (query.getResult()==null || query.getResult().size()==0)
						query.query();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only the restaurant whose id equals the one parsed from the link is
							// opened. It and its query are stored in Michelin before RestDetails
							// starts. If no id matches, nothing opens.
							for(Restaurant r:query.getResult()){
								if(r.id!=query.getRestId())
									continue;
								Michelin.current=r;
								Michelin.query=query;
								Intent intent = new Intent(Main.this, RestDetails.class);
								startActivity(intent);
								break;
							}
						}
					});
            	} catch (Exception e) {
        			// Any failure in the lookup is only logged, and nothing is shown to the user.
        			Log.d(Michelin.TAG,e.toString());
				}
            }
        }.start();
	}

	/**
	 * Uses the pager's window token, so the keyboard is hidden whichever page or field has focus.
	 */
	protected void hideSoftKeyboard() {
    	InputMethodManager mgr = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mViewPager.getWindowToken(),	0);
	}

	/**
	 * Makes the action bar home button toggle the drawer, fills the drawer list and maps each
	 * entry's action to a pager page or to another activity.
	 */
	private void initMenu() {
		mDrawer=(DrawerLayout)findViewById(R.id.main_drawer_layout);
	    final ActionBar mActionBar = getSupportActionBar();
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mActionBar.setHomeButtonEnabled(true);
	    // Opening the drawer also hides the keyboard, since the drawer covers any text field being
	    // edited.
	    mDrawerToggle = new ActionBarDrawerToggle(this,mDrawer,R.drawable.ic_drawer,R.string.app_name,R.string.app_name) {
	    	@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				hideSoftKeyboard();
			}
		};
	    
		ListView mDrawerList = (ListView) findViewById(R.id.main_list_slidermenu);
		// This array sets the order shown in the drawer, which differs from the pager order.
		// Clicks are dispatched by each item's action, not by its index.
		DrawerMenuItem[] items=new DrawerMenuItem[] {
			new DrawerMenuItem(R.string.title_search,R.drawable.ic_menu_home,DrawerMenuItem.ACTIONS.SEARCHWEB),
			new DrawerMenuItem(R.string.title_searchlist,android.R.drawable.ic_menu_recent_history,DrawerMenuItem.ACTIONS.SEARCHES),
			new DrawerMenuItem(R.string.title_searchdb,android.R.drawable.ic_menu_search,DrawerMenuItem.ACTIONS.SEARCHDB),
			new DrawerMenuItem(R.string.title_favorites,android.R.drawable.btn_star_big_on,DrawerMenuItem.ACTIONS.FAVORITES),
			new DrawerMenuItem(R.string.tbDelCache,android.R.drawable.ic_menu_delete,DrawerMenuItem.ACTIONS.DELETE),
			new DrawerMenuItem(R.string.tbAbout,android.R.drawable.ic_menu_help,DrawerMenuItem.ACTIONS.ABOUT),
			new DrawerMenuItem(R.string.tbPreferences,android.R.drawable.ic_menu_preferences,DrawerMenuItem.ACTIONS.OPTIONS)
		};
		final DrawerMenuItem.DrawerMenuAdapter adapter=new DrawerMenuItem.DrawerMenuAdapter(this,items);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The drawer closes first, so the page switch or new activity is seen without the
				// drawer over it.
				mDrawer.closeDrawer(Gravity.START);
				switch(adapter.getItem(position).getAction()){
				case SEARCHWEB:
					mViewPager.setCurrentItem(SEARCH,true);
					break;
				case SEARCHES:
					mViewPager.setCurrentItem(SEARCHES,true);
					break;
				case SEARCHDB:
					mViewPager.setCurrentItem(SEARCHDB,true);
					break;
				case FAVORITES:
					mViewPager.setCurrentItem(FAVORITES,true);
					break;
				case OPTIONS:{
	    			Intent i = new Intent(Main.this, Preferences.class);
					startActivity(i);}
					break;
				case ABOUT:
					{Intent i = new Intent(Main.this, About.class);
					startActivity(i);}
					break;
				case DELETE:
					{Intent i = new Intent(Main.this, DelCache.class);
					startActivity(i);}
					break;
				default:
					break;
				}
			}
			
		});
		// Lets the toggle follow drawer movement, keeping its icon in step with the drawer's
		// state.
		mDrawer.setDrawerListener(mDrawerToggle);
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the drawer if it is closed and closes it otherwise.
		// Returning true consumes the event, so no options menu appears.
		if(keyCode==KeyEvent.KEYCODE_MENU){
			if(!mDrawer.isDrawerOpen(Gravity.START))
				mDrawer.openDrawer(Gravity.START);
			else
				mDrawer.closeDrawer(Gravity.START);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	    // By onPostCreate the drawer's restored open or closed state is known, so the indicator
	    // can be synced to match it.
	    mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  mDrawerToggle.onConfigurationChanged(newConfig);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The toggle handles the home button first, opening or closing the drawer.
    	if (mDrawerToggle.onOptionsItemSelected(item))
	          return true;
    	// Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed without any further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
