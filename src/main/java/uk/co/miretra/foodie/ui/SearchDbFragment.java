/*
 * Searches the restaurant database with filters taken from this screen and opens RestList with the
 * results. Controls binds the inflated widgets once and routes the search button and the keyboard
 * search action to startsearchdb. startsearchdb runs setqueryparms and then Michelin.query.querydb
 * on a worker thread, and posts the outcome back through mHandler to stop progress and either
 * start RestList or show a Message. The shared Michelin.query is cleared and refilled on each
 * search, so RestList reads whatever the latest search left there. The cuisine spinner is filled
 * in the background by loadcuisine after the view is first built.
 */
package uk.co.miretra.foodie.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

public class SearchDbFragment extends Fragment {

	private View mRootView;
	private Thread mSearchThread;
	final Handler mHandler = new Handler();
	private Controls mControls;
	protected String[] cuisines;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retaining the instance keeps mRootView and mControls across configuration changes, so
		// the widgets and their listeners are built only once.
		setRetainInstance(true);
		if (mRootView != null) {
			// A retained view may still be attached to the previous container, and a view can have
			// only one parent, so it is detached before being returned again.
			if (mRootView.getParent() != null)
				((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		else {
			mRootView = inflater.inflate(R.layout.fragment_search_db, container,
					false);
			// Controls reads mRootView in its field initialisers, so it has to be created after
			// the inflate above.
			mControls=new Controls();
			loadcuisine();
		}
		return mRootView;
	}

	
	private void startsearchdb(final Controls c) {
		// The lock plus the isAlive check stop a second tap from starting a parallel search while
		// one is still running.
		synchronized (this) {
			if (mSearchThread == null || !mSearchThread.isAlive()) {
				Michelin.get().startprogress(getActivity());
				mSearchThread = new Thread() {
					Message mError=null;

					@Override
					public void run() {
						Michelin.get().setprogmsg("Geocoding...");
						mError=setqueryparms(c);
						if (mError==null) {
							try {
								Michelin.get().setprogmsg("Reading database...");
								Michelin.query.querydb();
							} catch (Exception e) {
								mError=new Message(Message.Severity.ERROR, "Error reading database");
							}
						}
						// An empty result is reported as a message even though the query
						// succeeded, so RestList is opened only when there is something to show.
						if (mError==null && Michelin.query.getResult().isEmpty())
							mError=new Message(Message.Severity.INFO, "Nothing found");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Michelin.get().stopprogress();
								if (mError == null) {
									Intent intent = new Intent(getActivity(), RestList.class);
									startActivity(intent);
								} else
									mError.show(getActivity());
								// Cleared on the UI thread once the result is handled, which lets
								// the next tap start a fresh thread.
								mSearchThread=null;
							}
						});
					}
				};
				mSearchThread.start();
			}
		}

	}
	private int getrating (RatingBar rb)
	{
		// Drops partial ratings, so 2.5 becomes 2.
		return (int)Math.floor(rb.getRating());
	}
	/**
	 * Any exception while filling the query becomes a single ERROR message, and the caller then
	 * skips querydb.
	 */
	private Message setqueryparms(Controls c) {
		Message err=null;
		MichQuery q=Michelin.query;
		try {
			// Without this, filters from the previous search would carry over into this one.
			q.clear();
			q.setCheap(c.cheap.isChecked());
			q.setGourmand(c.gourmand.isChecked());
			q.setStars(getrating(c.stars));
			// item 0 is "nothing selected"
			String  curcui=c.cuisine.getSelectedItemId()==0?null:(String)c.cuisine.getSelectedItem();
			q.setCuisinedb(curcui);
			q.setForks(getrating(c.forks));
			q.setFavorite(c.favorites.isChecked());
			q.setRestname(c.restname.getText().toString());
			// getSelectedItemId is the spinner position here, so position 2 gives a range of 20.0,
			// and position 0 gives 0, which skips the location lookup below.
			long range=c.range.getSelectedItemId();
			q.setRange(range*10.0);
			if (range>0)
			{
				Michelin.get().setcurcoords();
				// With empty text, SearchLocation takes its coordinates from Michelin.curloc,
				// which is why setcurcoords runs first. Only coordinates are needed, so the name
				// is not filled.
				SearchLocation location = new SearchLocation (c.searchloc.getText().toString(), false);
				q.setLatitude(location.latitude);
				q.setLongitude( location.longitude);
			}
		}catch (Exception e)
		{
			err=new Message(Message.Severity.ERROR, "Error reading dadabase");
		}
		return err;
	}
	
	void loadcuisine()
	{
		new Thread()
		{
			@Override
			public void run() {
				cuisines = Restaurant.getCuisines();
				// Entry 0 is replaced by the resource label, so the "nothing selected" slot
				// checked in setqueryparms shows that label.
				cuisines[0] = getResources().getStringArray(R.array.mvCuisine)[0];
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ArrayAdapter<String>  spinnerArrayAdapter=new ArrayAdapter<String> (getActivity(), android.R.layout.simple_spinner_item, cuisines);
						  spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						  mControls.cuisine.setAdapter(spinnerArrayAdapter);
					}
				});
			}
		}.start();
	}
	private class Controls
	{
		public Button search = (Button) mRootView.findViewById(R.id.fd_search);
		public Spinner cuisine=(Spinner) mRootView.findViewById(R.id.fdCuisine);
		public CheckBox favorites = (CheckBox) mRootView.findViewById(R.id.fd_favorites);
		public Spinner range;
		public RatingBar stars;
		public RatingBar forks;
		public CheckBox cheap;
		public CheckBox gourmand;
		public AutoCompleteTextView searchloc;
		public AutoCompleteTextView restname;
		Controls()
		{
			// initialise distance control
			range=(Spinner)mRootView.findViewById(R.id.fd_distance);
			// Position 1 is the default, giving a range of 10.0 with the location field shown.
			range.setSelection(1,false);
			restname=(AutoCompleteTextView) mRootView.findViewById(R.id.fd_name);
			restname.setAdapter(new RestAutocompleteAdapter(getActivity(),
					R.layout.location_item));
			RightDrawableOnTouchListener.addCancel(restname);
			
			stars=(RatingBar) mRootView.findViewById(R.id.fd_Stars);
			forks=(RatingBar) mRootView.findViewById(R.id.fdForks);
			cheap = (CheckBox) mRootView.findViewById(R.id.fd_Cheap);
			gourmand = (CheckBox) mRootView.findViewById(R.id.fd_Gourmand);
			searchloc=(AutoCompleteTextView) mRootView.findViewById(R.id.fd_location);
			searchloc.setAdapter(new LocationAutocompleteAdapter(getActivity(),
					R.layout.location_item));
			RightDrawableOnTouchListener.addCancel(searchloc);
			range.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapter, View arg1,
						int position, long arg3) {
					// The location field's visibility follows whether a nonzero position is
					// chosen, matching setqueryparms, which geocodes only when the position is
					// above 0.
					searchloc.setVisibility(Michelin.bool2vis(position!=0));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {				
				}
			});
			
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {			
					startsearchdb(Controls.this);
				}

			});
			TextView.OnEditorActionListener listener=new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					// A hardware Enter arrives as IME_NULL with both a down and an up event. Both
					// are consumed, but only the up starts a search, so one keypress searches
					// once.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_NULL) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getAction() == KeyEvent.ACTION_UP)) {
							startsearchdb(Controls.this);
						}
						return true;
					}
					return false;
				}
			} ;
			searchloc.setOnEditorActionListener(listener);
			restname.setOnEditorActionListener(listener);
		}
		
	}

}
