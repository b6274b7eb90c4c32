/*
 * Application subclass that holds app-wide state in static fields: the current query and
 * restaurant, the last location fix, the image getter and a snapshot of the preferences, plus an
 * HTTP client reached through getClient. onCreate loads preference defaults, registers for
 * preference changes, starts the location listener and registers a receiver that stops updates
 * when the screen turns off. Activities call activitystarted and activitystopped from onStart and
 * onStop, so location updates run only while the app is in the foreground. Geocoding helpers cache
 * the last address lookup and store coordinates for callers. A progress dialog's message can be
 * updated from any thread through a main-thread handler.
 */
package uk.co.miretra.foodie.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.List;

import uk.co.miretra.foodie.HttpClient;
import uk.co.miretra.foodie.MichGetter;
import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.RestDatabase;
import uk.co.miretra.foodie.Restaurant;

//This is the wrapper class for all globals, information providers
public class Michelin extends Application implements	SharedPreferences.OnSharedPreferenceChangeListener {
	//TAG to use in all prints
	public static final String TAG = "FOODIE";
	//current search
	public static MichQuery query = new MichQuery();
	//current restaurant
    public static Restaurant current;
    //current location, if present
	public static Location curloc=null;
	//methods to get images from the michelin web site
	public static MichGetter getimg;
	/**
	 * Static so that the nested Preferences can restart it when the location preference changes.
	 * It stays null until onCreate, hence the null check there.
	 */
	static MyLocLis loclis=null;
	/**
	 * Assigned in onCreate. Until then get() returns null and getClient() would fail.
	 */
	private static Michelin mic;
	public static Preferences prefs;
	private HttpClient client=new HttpClient();
	protected boolean isforeground;
	private ProgressDialog pd;
	
	/**
	 * The custom title feature is requested before setContentView. The custom title bar is used
	 * only when that feature was granted and Google Play services report SUCCESS; otherwise a
	 * plain title is set. Any exception is printed and swallowed.
	 */
	public void setContentView(Activity a,int layout,int titleid){
		boolean hascustomtitle=a.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		try {
			a.setContentView(layout);
			if(hascustomtitle && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext())==ConnectionResult.SUCCESS){
				a.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.foodietitlebar);
				((TextView)a.findViewById(R.id.tbText)).setText(gettitle(titleid));
			}
			else
				a.setTitle(gettitle(titleid));
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * For example "abc" gives VISIBLE, while null or "" gives GONE.
	 */
	public static int str2vis(String s) {
		return bool2vis(s!=null && s.length()>0);
	}
	/**
	 * For example, the preferences title yields the preferences string, then " - ", then the app
	 * name.
	 */
	String gettitle(int stringid) {
		return getString(stringid)+" - "+getString(R.string.app_name);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// With false, defaults are written only for keys never set, so the user's choices survive.
		// This must run before new Preferences reads the values.
		PreferenceManager.setDefaultValues(this,R.xml.prefs, false);
		prefs = new Preferences(this);
		PreferenceManager.getDefaultSharedPreferences(this).
			registerOnSharedPreferenceChangeListener(this);
		RestDatabase.get(this);
		mic = this;
		getimg = new MichGetter(this, "https://www.viamichelin.com/web/Restaurants/");
		
		// Created after prefs has been set, because setprovider reads Michelin.prefs.locpr.
		loclis=new MyLocLis(this);
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Screen-off always stops updates. Screen-on restarts them only if the last
				// foreground check found the app in front.
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
					loclis.stop();
				else if (isforeground)
					loclis.start();
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(r, filter);		
	}
	
	/**
	 * The constructor starts location updates at once when a location permission is held.
	 */
	public void newLocationListener() {
	    loclis = new MyLocLis(this);
    }

	/**
	 * The check runs on an AsyncTask, but get() blocks the caller until it finishes. Any
	 * exception, including an interruption, counts as not being in the foreground.
	 */
	private boolean hasForegroundImp() {
		boolean s=false;
		try {
			s=new ForegroundCheckTask().execute(this).get();
		} catch (Exception e) {
			s=false;
		}
		return s;
	}
	/**
	 * Called when an activity stops. Updates stop only if no activity of the app remains in the
	 * foreground, so moving between the app's own screens keeps them running.
	 */
	public void activitystopped() {
		isforeground=hasForegroundImp();
		if(!isforeground)
			loclis.stop();
	}
	
	public void activitystarted() {
		isforeground=hasForegroundImp();
		if(isforeground)
			loclis.start();
	}
	/**
	 * The app counts as in the foreground when a process named after its package has
	 * IMPORTANCE_FOREGROUND. A null process list counts as background.
	 */
	class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(Context... params) {
	        final Context context = params[0].getApplicationContext();
	        return isAppOnForeground(context);
	    }
	    private boolean isAppOnForeground(Context context) {
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	        if (appProcesses == null) 
	        	return false;
	        final String packageName = context.getPackageName();
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
	                return true;
	        }
	        return false;
	    }
	}
	
	class MyLocLis implements LocationListener{
		private LocationManager locman;
		private String locprovider;

    	/**
    	 * Only records the newest fix in curloc, which setcurcoords reads later.
    	 */
    	public void onLocationChanged(Location location) {
			curloc=location;
			}
		public void onProviderDisabled(String provider) {
			}
		public void onProviderEnabled(String provider) {
			}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		/**
		 * Without either location permission it returns early, leaving locman null, and start and
		 * stop then do nothing. Otherwise it seeds curloc with the passive provider's last known fix,
		 * which may be null, picks a provider and starts updates.
		 */
		public MyLocLis(Application a) {
			try {
				if (ActivityCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				locman = (LocationManager) getSystemService(LOCATION_SERVICE);
				curloc = locman.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				setprovider();
				start();
			} catch (Exception e) {e.printStackTrace();}
		}
		void start() {
				if (locman != null)
					locman.requestLocationUpdates(locprovider, 0, 0, this);
		}
		void stop() {
				if (locman != null)
					locman.removeUpdates(this);
		}
		/**
		 * Maps the location preference to a provider name. Auto mode asks for the best enabled
		 * low-power, coarse provider and falls back to the network provider when none is enabled.
		 * Any other value leaves locprovider unchanged.
		 */
		void setprovider() {
			switch(Michelin.prefs.locpr){
			case Preferences.LOC_GPS:
				locprovider=LocationManager.GPS_PROVIDER;
				break;
			case Preferences.LOC_NET:
				locprovider=LocationManager.NETWORK_PROVIDER;
				break;
			case Preferences.LOC_AUTO:
				Criteria crit = new Criteria();
				crit.setPowerRequirement(Criteria.POWER_LOW);
				crit.setAccuracy(Criteria.ACCURACY_COARSE);
				crit.setAltitudeRequired(false);
				locprovider=locman==null?null:locman.getBestProvider(crit, true);
				if(locprovider==null){
					locprovider=LocationManager.NETWORK_PROVIDER;
				}
				break;
			}
		}
	}
	public static HttpClient getClient() {
		return mic.client;
	}
	public static Michelin get(){
		return mic;
	}
	private String michrest;
	/**
	 * The page is fetched once and then kept for the application's lifetime. A failed fetch throws
	 * and leaves the cache null, so the next call tries again.
	 */
	public String getRestPage() throws IOException{
		if(michrest==null)
			michrest=client.geturl_string("https://www.viamichelin.com/web/Restaurants");
		return michrest;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		prefs.prefchanged(sharedPreferences,key);
	}

	public Preferences getPrefs() {
		return prefs;
	}
	/**
	 * Snapshot of the preference values, refreshed one key at a time by prefchanged whenever
	 * shared preferences change.
	 */
	public static class Preferences {
		//location preference static keys
		private static final int LOC_AUTO = 0, LOC_NET = 1, LOC_GPS = 2;
		// preference keys
		private static final String SAVE_SEARCHES = "pr_save_searches",
				LOCATIONSRV = "pr_location", PRELOADIMG = "pr_preloadimg";
		private static final String NUM_PAGES = "pr_numpages";
		
		Boolean save_searches, preload;
		Integer pages;
		private int locpr;

		public Boolean getSave_searches() {
			return save_searches;
		}
		public Integer getPages() {
			return pages;
		}
		public Boolean getPreload() {
			return preload;
		}
		/**
		 * Each known key is loaded through the same path that change notifications take.
		 */
		Preferences(Context context) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			prefchanged(sp,SAVE_SEARCHES);
			prefchanged(sp,NUM_PAGES);
			prefchanged(sp,PRELOADIMG);
			prefchanged(sp,LOCATIONSRV);
		}
		/**
		 * Unknown keys are ignored. The page count is stored as a string and parsed with
		 * Integer.decode. Values above 5 are capped, so "8" becomes 5, and the default is "5". A
		 * location change restarts the listener in the order stop, pick provider, start.
		 */
		public void prefchanged(SharedPreferences sharedPreferences, String key) {
			if(key.equals(SAVE_SEARCHES))
				save_searches = sharedPreferences.getBoolean(key, true);
			else if(key.equals(NUM_PAGES)){
				pages=Integer.decode(sharedPreferences.getString(key,"5"));
				if(pages>5)
					pages=5;
			}else if(key.equals(PRELOADIMG))
				preload=sharedPreferences.getBoolean(key, true);
			else if(key.equals(LOCATIONSRV)){
				locpr=Integer.parseInt(sharedPreferences.getString(key, 
						Integer.valueOf(LOC_NET).toString()));
				if (loclis != null) {
					loclis.stop();
					loclis.setprovider();
					loclis.start();
				}
			}
		}
		@Override
		public String toString() {
			return save_searches.toString();
		}
	}
	/**
	 * Converts HTML to Spanned and loads img sources through getimg. A null input returns null.
	 */
	public static Spanned tospan(String htext) {
		if (htext==null)
			return null;
		return Html.fromHtml(htext,getimg, null);
	}
	private Address lastAddress;
	private String lastLocation;
	private double latitude;
	private double longitude;
	/**
	 * Text equal to the last successful lookup returns the cached address without calling the
	 * Geocoder. Only addresses with non-zero coordinates are cached. Each lookup also overwrites
	 * latitude and longitude, which curlocationaddress falls back on.
	 */
	public Address addressFromLoc(String tvlook) throws IOException {
		if(tvlook.equals(lastLocation))
			return lastAddress;
		Address address=new Geocoder(this).getFromLocationName(tvlook, 1).get(0);
		boolean exists=address!=null;
		boolean nonzero=address.getLatitude()!=0 | address.getLongitude()!=0;
		if (exists & nonzero) {
			lastAddress=address;
			lastLocation=tvlook;
		}
		latitude=address.getLatitude();
		longitude=address.getLongitude();
		return address;
	}
	/**
	 * Without a fix the previous coordinates are kept, such as those of the last geocoded address.
	 */
	public void setcurcoords() {
		if (curloc != null) {
			latitude=curloc.getLatitude();
			longitude=curloc.getLongitude();
		}
	}
	/**
	 * Reverse-geocodes the current fix or, if there is none, the last stored coordinates, asking
	 * for at most one result.
	 */
	public Address curlocationaddress() throws IOException {
		setcurcoords();
		return new Geocoder(this).getFromLocation(latitude, longitude, 1).get(0);
	}
	public static int bool2vis(boolean visible) {
		return visible ? View.VISIBLE : View.GONE;
	}
	/**
	 * Needs an activity context, because a dialog must attach to an activity window.
	 */
	public void startprogress(Activity a) {
		pd = new ProgressDialog(a);
		pd.show();
	}
	/**
	 * The Application is created on the main thread, so this handler delivers messages there.
	 * setprogmsg can therefore be called from background threads.
	 */
	private Handler pdh=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			if(pd!=null)
				pd.setMessage((String) msg.obj);
		}
	};
	/**
	 * Ignored when no dialog is showing.
	 */
	public void setprogmsg(String string) {
		if (pd == null || !pd.isShowing())
			return;
		android.os.Message m = android.os.Message.obtain();
		m.obj = string;
		pdh.sendMessage(m);
	}
	public void stopprogress() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
		pd=null;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLatitude() {
		return latitude;
	}
	/**
	 * Returns the application's manifest meta-data, which Android gives as null when none is
	 * declared. A missing package yields an empty Bundle.
	 */
	public Bundle getManifestMeta() {
		ApplicationInfo ai=null;
		try {
			ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
		return ai.metaData;
	}
}
