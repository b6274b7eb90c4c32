package uk.co.miretra.foodie.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import uk.co.miretra.foodie.R;

/**
 * Shows the app's name and version. onStart and onStop report this screen's visibility to
 * Michelin so location updates follow it.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Michelin.get().setContentView(this, R.layout.about, R.string.tbAbout);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		((TextView) findViewById(R.id.abText)).setText(getString(R.string.app_name) + " " + version);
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
