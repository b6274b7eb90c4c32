package uk.co.miretra.foodie.ui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import uk.co.miretra.foodie.R;

/**
 * Settings screen built from the same prefs XML that Michelin.Preferences reads. Saved changes
 * reach Michelin through its shared-preference listener. A validator rejects invalid page counts
 * before they are stored. onStart and onStop report this screen's visibility to Michelin so
 * location updates follow it.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The window feature must be requested before super.onCreate sets up the content. The
			// icon is set only if the feature was granted.
			boolean hascustomtitle=requestWindowFeature(Window.FEATURE_LEFT_ICON);
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs);
			if(hascustomtitle)
				setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_toolbar);
			setTitle(Michelin.get().gettitle(R.string.tbPreferences));
	    	@SuppressWarnings("deprecation")
			EditTextPreference numpag=(EditTextPreference)findPreference("pr_numpages");
			// Returning false rejects the edit and keeps the stored value. Only digit strings from
			// 1 to 5 pass: "3" is accepted, while "0", "7", "-1" and "" are rejected. Digit
			// strings too long for an int fail parseInt and are rejected in the catch.
			numpag.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						if(! newValue.toString().matches("^[0-9]+$"))
							return false;
						int i=Integer.parseInt(newValue.toString());
						if(i<1 | i>5)
							return false;
						else
							return true;
					} catch (Exception e) {
						return false;
					}
				}
			});
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen as started so location updates resume. onStop reports the matching
		// stop.
		Michelin.get().activitystarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Michelin.get().activitystopped();
	}

}
