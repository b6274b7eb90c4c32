/*
 * Reads how many searches to keep and the two check boxes, then, when delete is tapped, runs
 * MichQuery.delOldSearches on a new thread. The outcome goes back through mHandler, so stopping
 * the progress dialog and showing the "Cache deleted" message both happen on the UI thread.
 */
package uk.co.miretra.foodie.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;

/**
 * Deletes all but the newest saved searches, optionally with the restaurants tied to no search,
 * optionally keeping favourites. The deletion runs off the UI thread under the progress dialog.
 */
public class DelCache extends Activity {
	/**
	 * Created during field initialisation on the UI thread, so each Runnable the worker posts here
	 * runs on that thread, where dialogs may be touched.
	 */
	final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Michelin.get().setContentView(this, R.layout.delcache, R.string.tbDelCache);
		final EditText keep = (EditText) findViewById(R.id.dcKeep);
		final CheckBox orphans = (CheckBox) findViewById(R.id.dcOrphans);
		final CheckBox keepfavs = (CheckBox) findViewById(R.id.dcKeepFavs);
		findViewById(R.id.dcDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A blank or non-numeric entry shows an error and starts no thread. parseInt
				// accepts a leading minus, so a negative count is passed on as typed.
				final int n;
				try {
					n = Integer.parseInt(keep.getText().toString());
				} catch (NumberFormatException e) {
					new Message(Message.Severity.ERROR, "Enter how many searches to keep").show(DelCache.this);
					return;
				}
				// The check box states are read on the UI thread and copied into finals, so the
				// worker thread never reads the views.
				final boolean removeorphan = orphans.isChecked(), keepfav = keepfavs.isChecked();
				Michelin.get().startprogress(DelCache.this);
				Michelin.get().setprogmsg("Deleting...");
				new Thread() {
					public void run() {
						MichQuery.delOldSearches(n, removeorphan, keepfav);
						mHandler.post(new Runnable() {
							public void run() {
								Michelin.get().stopprogress();
								new Message(Message.Severity.INFO, "Cache deleted").show(DelCache.this);
							}
						});
					}
				}.start();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Michelin.get().activitystarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Michelin.get().activitystopped();
	}
}
