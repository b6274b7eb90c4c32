/*
 * Lists past searches read from the database, lets the user tick and delete them, and reopens one
 * when its row is tapped. startrefresh loads up to 100 saved queries on a worker thread, swaps
 * them into mQueries under the fragment lock and posts refreshList. refreshList rebuilds the
 * ListView adapter over that list. As a MichQuery.QueriesObserver, the fragment also reacts to
 * saves by inserting at the head of the list, and to deletions by reloading. Row widgets are held
 * in a Controls per recycled view, whose click listeners toggle the selected flag on the bound
 * query or open it through loadQuery.
 */
package uk.co.miretra.foodie.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;

public class SearchListFragment extends Fragment implements
		MichQuery.QueriesObserver {

	private View mRootView;
	/**
	 * Set when refreshList runs while no activity is attached, so that onResume can redo it.
	 */
	private boolean mNeedRefresh = false;
	protected ArrayList<MichQuery> mQueries;
	final Handler mHandler = new Handler();
	String[] mCuisines;
	
	String[] mPrices;
	Button mDelete;
	@Override
	public void onResume() {
		super.onResume();
		if (mNeedRefresh)
			refreshList();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retained so that mRootView, mQueries and the resource arrays survive configuration
		// changes.
		setRetainInstance(true);
		if (mRootView != null) {
			// The retained view must leave its old parent before it can be attached again.
			if (mRootView.getParent() != null)
				((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		else {
			mCuisines=getResources().getStringArray(R.array.mvCuisine);
			mPrices=getResources().getStringArray(R.array.mvPrices);
			mRootView = inflater.inflate(R.layout.searches, container, false);
			mDelete=(Button) mRootView.findViewById(R.id.ms_delete);
			mDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					deletesearches();
				}
			});
		}
		// Shows whatever mQueries already holds at once; startrefresh then replaces it with fresh
		// data from the database.
		refreshList();
		startrefresh();
		mRootView.invalidate();
		MichQuery.addObserver(this);
		return mRootView;
	}
	
	void startrefresh()
	{	
		new Thread() {
			public void run() {
				ArrayList<MichQuery> list=new  ArrayList<MichQuery>();
				Cursor c=MichQuery.getOldSearches();
				int i=0;
				// Stops at 100 rows even if the cursor holds more, and skips any row that
				// moveToPosition cannot reach.
				while (i<c.getCount()&&i<100)
				{
					if (c.moveToPosition(i))
						list.add(MichQuery.parmsfromcursor(c));
					i++;
				}
				c.close();
				// Uses the same lock as refreshList, so the adapter is never built while the list
				// reference is being swapped.
				synchronized (SearchListFragment.this) {
				mQueries=list;
				}
				mHandler.post(new Runnable() {
        		public void run() {
        			refreshList();
        		      }
        	  });
				
			}
		}.start();
	}

	ArrayList<MichQuery> getSelected()
	{
		ArrayList<MichQuery> sel=new ArrayList<MichQuery>();
		for (MichQuery m:mQueries)
			if (m.getSelected())
				sel.add(m);
		return sel;
	}
	public void deletesearches() {
		ArrayList<MichQuery> sel=getSelected();
		// The confirmation dialog appears only when at least one row is ticked; otherwise an INFO
		// message is shown.
		if (!sel.isEmpty())
			new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.sldelete)
					.setMessage(R.string.slreally_del)
					.setPositiveButton(R.string.slyes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									performdeletion();
								}
							}).setNegativeButton(R.string.slno, null).show();
		else
			new Message(Message.Severity.INFO, "No searches selected").show(getActivity());
	}

	protected void performdeletion() {
		// Selection is read on the UI thread, which alone changes the list; the list is then
		// reloaded from the database rather than edited in place.
		final ArrayList<MichQuery> sel=getSelected();
		final Thread deletethread=new Thread() {
			public void run() {
				
				for (MichQuery m:sel)
					m.deletefromdb(false);
				mHandler.post(new Runnable() {
		    		public void run() {
		    			Michelin.get().stopprogress();
			    		// Reloads from the database so the deleted rows disappear from the list.
			    		startrefresh();
		    		}



				});
			}
		};
		Michelin.get().startprogress(getActivity());
		Michelin.get().setprogmsg("Deleting...");
		deletethread.start();
		
	}

	private void refreshList() {
		// If the fragment is not attached yet, the rebuild is deferred by setting mNeedRefresh.
		synchronized (this) {
			if (getActivity() != null) {
				// activity ready, do it
				ListView lv = (ListView) mRootView.findViewById(R.id.msLV);
				if (mQueries==null)
					mQueries=new ArrayList<MichQuery>();
				// The adapter wraps mQueries itself, so an add made by onSave appears after this
				// rebuild.
				ArrayAdapter<MichQuery> aa = new ArrayAdapter<MichQuery>(
						getActivity(), R.layout.search_item, mQueries) {
					public View getView(int position, View convertView,
							ViewGroup parent) {
						Controls c;
						// Recycled rows keep their Controls in the view tag, which avoids repeated
						// findViewById lookups.
						if (convertView == null) {
							LayoutInflater inflater = getActivity()
									.getLayoutInflater();
							convertView = inflater.inflate(R.layout.search_item,
									null);
							c = new Controls(convertView);
							convertView.setTag(c);
						} else
							c = (Controls) convertView.getTag();
						MichQuery item = getItem(position);
						c.set(item);
						return convertView;
					}
				};
				lv.setAdapter(aa);
				lv.invalidateViews();
				mNeedRefresh = false;
			} else
				mNeedRefresh = true;
		}
	}
	void loadQuery (final Controls c)
	{
		Michelin.get().startprogress(getActivity());
		Michelin.get().setprogmsg("Reading database...");
		Thread thread=new Thread(){
			public void run() {
				// The loaded search replaces the shared Michelin.query, which RestList reads once
				// it starts.
				Michelin.query=new MichQuery();
				Michelin.query.loadold(c.getQuery());
				mHandler.post(new Runnable() {
		    		public void run() {
		    			Intent intent = new Intent(getActivity(), RestList.class);
						startActivity(intent);
						Michelin.get().stopprogress();
		    		}



				});
				
			}	
		};
		thread.start();
	}
	private class Controls
	{
		/**
		 * set rebinds this on every getView, so both listeners act on the query currently shown in
		 * the recycled row.
		 */
		MichQuery q;
		final TextView name;
		final TextView date;
		final TextView time;
		final ImageView cheap;
		final ImageView gourmand;
		final RatingBar stars;
		final RatingBar forks;
		final TextView price;
		final TextView cuisine;
		final CheckBox selected;
		final View.OnClickListener sel=new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Flips the flag on the query object; getSelected later reads these flags, not the
				// checkbox.
				if (q.getSelected())
					q.setSelected(false);
				else
					q.setSelected(true);
			}

			
		};
		final View.OnClickListener viewsearch=new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				loadQuery(Controls.this);
			}
		};
		public Controls(View root)
		{
			name=(TextView)root.findViewById(R.id.osName);
			date=(TextView)root.findViewById(R.id.osDate);
			time=(TextView)root.findViewById(R.id.ostime);
			cheap = (ImageView) root.findViewById(R.id.osCheap);
			gourmand = (ImageView)root.findViewById(R.id.osGourmand);
			stars=(RatingBar)root.findViewById(R.id.osStars);
			forks=(RatingBar)root.findViewById(R.id.osForks);
			price=(TextView)root.findViewById(R.id.osPrices);
			cuisine=(TextView)root.findViewById(R.id.osCuisine);
			selected=(CheckBox)root.findViewById(R.id.osSelected);
			selected.setOnClickListener(sel);
			root.setOnClickListener(viewsearch);
						

		}
		public void set( MichQuery m)
		{
			q=m;
			name.setText(m.getSearchname());
			date.setText(m.getDate().getDate());
			time.setText(m.getDate().getTime());
			cheap.setVisibility(m.getCheap()?View.VISIBLE:View.GONE);
			gourmand.setVisibility(m.getGourmand()?View.VISIBLE:View.GONE);

			stars.setVisibility(m.getStars()==0?View.GONE:View.VISIBLE);
			forks.setVisibility(m.getForks()==0?View.GONE:View.VISIBLE);
			// A stored star value of 100 or more shows an empty rating bar, but the bar stays
			// visible because the value is not 0.
			stars.setRating((m.getStars()<100?m.getStars():0));
			forks.setRating(m.getForks());

			// Price 0 hides the label, yet its text is still set from mPrices[0], because the
			// value indexes mPrices directly.
			price.setVisibility(m.getPrices()>0?View.VISIBLE:View.GONE);
			price.setText(mPrices[m.getPrices()]);
			String curcuisine = m.getCuisine();
			cuisine.setVisibility(curcuisine == null||curcuisine.isEmpty() ? View.GONE
					: View.VISIBLE);
			cuisine.setText(curcuisine);
			selected.setChecked(m.getSelected());
			
	
		}
		MichQuery getQuery()
		{
			return q;
		}
	
	};
	@Override
	public void onSave(final MichQuery saved) {
		// Posted through mHandler, so the insert and the rebuild run on the same thread as the
		// other list updates. The saved search goes to the top of the list.
		mHandler.post(new Runnable() {
			public void run() {
				SearchListFragment.this.mQueries.add(0, saved);
				refreshList();
			 }
		 });
		
	}
	@Override
	public void onDeleted() {
		// Reacts to deletions by reloading the whole list from the database.
		startrefresh();
	}

}
