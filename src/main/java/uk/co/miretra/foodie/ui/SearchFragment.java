/*
 * Runs a web search for restaurants near a typed place or the current location and opens RestList
 * with the results. onCreateView builds the widgets once and wires the button and the keyboard
 * search action to searchweb. searchweb geocodes the location through SearchLocation on a worker
 * thread, fills a new MichQuery from the filter widgets and runs it. It then posts back through
 * mHandler to stop progress and either show a Message or publish the query as Michelin.query and
 * start RestList. loadcuisines fills the cuisine spinner in the background with SpinnerItem
 * entries whose ids are sent as the cuisine filter.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;
import uk.co.miretra.foodie.SpinnerItem;

public class SearchFragment extends Fragment {

	private View mRootView;
	final Handler mHandler = new Handler();
	private AutoCompleteTextView mSearchloc;
	private RatingBar mStars;
	private CheckBox mValue;
	private CheckBox mGourmand;
	private Spinner mCuisines;
	
	private Thread mThread;
	public SearchFragment() {
		
		// Retaining the instance keeps mRootView and its widgets across configuration changes, so
		// onCreateView reuses them instead of inflating again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mRootView != null) {
			// A view can have only one parent, so the retained view is detached from its old
			// container before being returned.
			if (mRootView.getParent() != null)
				((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		else {
			mRootView = inflater.inflate(R.layout.fragment_search, container,
					false);
			mSearchloc = (AutoCompleteTextView) mRootView
					.findViewById(R.id.fs_location);
			mSearchloc.setAdapter(new LocationAutocompleteAdapter(getActivity(),
					R.layout.location_item));
			Button search = (Button) mRootView.findViewById(R.id.fs_search);
			mStars=(RatingBar) mRootView.findViewById(R.id.fs_Stars);
			mValue = (CheckBox) mRootView.findViewById(R.id.fs_Cheap);
			mGourmand = (CheckBox) mRootView.findViewById(R.id.fs_Gourmand);
			mCuisines=(Spinner) mRootView.findViewById(R.id.fs_cuisine);
			
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {			
					searchweb();
				}

			});
			RightDrawableOnTouchListener.addCancel(mSearchloc);
			mSearchloc.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_NULL) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getAction() == KeyEvent.ACTION_UP)) {
							searchweb();
						}
						return true;
					}
					return false;
				}
			} );
			loadcuisines();
		}
		mRootView.invalidate();
		return mRootView;
	}
	
	private void loadcuisines() {
		
		 new Thread() {
			 public void run() {
				    final List<SpinnerItem> cuisines =
				    		Restaurant.getCuisineSlugs();
				  mHandler.post(new Runnable() {
            		public void run() {
            			// A fragment detached before the post ran has no activity and skips
            			// the spinner.
            			if (getActivity() == null)
            				return;
        			  ArrayAdapter <SpinnerItem> spinnerArrayAdapter=new 
        					  ArrayAdapter <SpinnerItem> (getActivity(), android.R.layout.simple_spinner_item, cuisines);
        			  spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        			  mCuisines.setAdapter(spinnerArrayAdapter);
            		}
            	  });
				
			}
		 }.start();
		
	}
	
	void searchweb() {
		synchronized (this) {
			// The lock and the isAlive check allow one search at a time. mThread is never reset,
			// so a finished thread simply fails isAlive.
			if (mThread == null || !mThread.isAlive()) {
				Michelin.get().startprogress(getActivity());
				Michelin.get().setprogmsg("Geocoding...");
				mThread = new Thread() {
					Message msg=null;
					@Override
					public void run() {
						// A fresh query is filled here and published only on success, so a failed
						// search leaves the previous Michelin.query untouched.
						final MichQuery m=new MichQuery();
						
						// fillname set to true makes SearchLocation also supply a display name,
						// which is stored as the search name.
						SearchLocation location=new SearchLocation(mSearchloc.getText().toString(), true);
						// A geocoding failure skips the query entirely and goes straight to
						// showing the message.
						if (location.msg!=null)
							msg=location.msg;
						else
						{
							Michelin.get().setprogmsg("Searching...");
							m.setSearchname(location.name);
							m.setLatitude(location.latitude);
							m.setLongitude(location.longitude);
							m.setGourmand(mGourmand.isChecked());
							m.setCheap(mValue.isChecked());
							m.setStars((int)Math.floor(mStars.getRating()));
								SpinnerItem curcui=(SpinnerItem)mCuisines.getSelectedItem();
							// An empty id is sent when the spinner has no selection, such as while
							// loadcuisines has not yet set its adapter.
							m.setCuisine(curcui==null?"":curcui.getId());
							try{
								m.query();
								// A null result and an empty one are both reported as "Nothing
								// found".
								if (m.getResult()==null||m.getResult().isEmpty())
									msg = new Message(Message.Severity.INFO, "Nothing found");
							}catch (Exception e)
							{
								msg = new Message(Message.Severity.ERROR, "Error contacting server");
							}
						}
						
						mHandler.post(() -> {
								Michelin.get().stopprogress();
								if (msg != null)
									msg.show(getActivity());
								else {
									// Assigned on the UI thread just before RestList starts, so
									// the new activity reads this query.
									Michelin.query=m;
									Intent intent = new Intent(getActivity(), RestList.class);
									startActivity(intent);
								}
					
						});
					}
				};
				mThread.start();
			}
		}

	}
	

}
