/*
 * Resolves a place typed by the user, or the current location when the text is empty, into
 * latitude, longitude and optionally a display name, and sets msg when it fails. Each lookup first
 * goes through Michelin and falls back to GeoCoder when that throws.
 */
package uk.co.miretra.foodie.ui;

import android.location.Address;

import java.net.URLEncoder;

import uk.co.miretra.foodie.GeoCoder;

class SearchLocation {

	Message msg;
	double longitude;
	double latitude;
	String name;

	SearchLocation(String loc, boolean fillname) {
		if (loc == null || loc.length() == 0) {
			if (Michelin.curloc == null) {
				msg = new Message(Message.Severity.ERROR,
						"Error retrieving current location");
			} else {
				if (fillname)
				try {
					Address adr = Michelin.get().curlocationaddress();
					String locality = adr.getLocality();
					name = locality == null ? adr.getAddressLine(1) : locality;
				} catch (Exception e) {
					try {
						name = GeoCoder.getaddress(
								Michelin.get().getLatitude(), Michelin.get()
										.getLongitude());
					} catch (Exception e1) {
						msg = new Message(Message.Severity.ERROR,
								"Location unknown (network error?)");
					}
				}
				// Coordinates come from Michelin.curloc even if the name lookup above failed and
				// set msg.
				latitude = Michelin.curloc.getLatitude();
				longitude = Michelin.curloc.getLongitude();
			}
		} else {
			// search for this place
			name = loc;
			try {
				loc = URLEncoder.encode(loc, "UTF-8");
				Address adr = Michelin.get().addressFromLoc(loc);
				latitude = adr.getLatitude();
				longitude = adr.getLongitude();
			} catch (Exception e) {
				try {
					GeoCoder.GeoPoint gp = GeoCoder.findaddress(loc);
					latitude = gp.getLatitude();
					longitude = gp.getLongitude();
				} catch (Exception e2) {
					msg = new Message(Message.Severity.ERROR,
							"Location unknown (network error?)");
				}
			}
		}

	}
}
