package uk.co.miretra.foodie;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.miretra.foodie.ui.Michelin;

/**
 * Client of a web geocoding service that speaks Nominatim's JSON. The base URL is the system
 * property foodie.geocoder, by default the public OpenStreetMap service. Every call blocks and
 * throws when the service gives no place.
 */
public class GeoCoder {

	public static class GeoPoint {
		private final double latitude;
		private final double longitude;

		GeoPoint(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}

	private static String baseurl() {
		return System.getProperty("foodie.geocoder", "https://nominatim.openstreetmap.org/");
	}

	private static JSONArray search(String encoded, int limit) throws Exception {
		return new JSONArray(Michelin.getClient().geturl_string(
				baseurl() + "search?q=" + encoded + "&format=json&limit=" + limit));
	}

	/**
	 * loc must already be URL-encoded.
	 */
	public static GeoPoint findaddress(String loc) throws Exception {
		JSONArray places = search(loc, 1);
		if (places.length() == 0)
			throw new IOException("No place found for " + loc);
		JSONObject place = places.getJSONObject(0);
		return new GeoPoint(place.getDouble("lat"), place.getDouble("lon"));
	}

	/**
	 * The town or city at the given point.
	 */
	public static String getaddress(double lat, double lon) throws Exception {
		JSONObject place = new JSONObject(Michelin.getClient().geturl_string(
				baseurl() + String.format(Locale.UK, "reverse?lat=%.6f&lon=%.6f&format=json", lat, lon)));
		JSONObject address = place.getJSONObject("address");
		for (String key : new String[]{"city", "town", "village"})
			if (address.has(key))
				return address.getString(key);
		throw new IOException("No town at " + lat + "," + lon);
	}

	/**
	 * Names of up to max places matching the typed text, best first.
	 */
	public static ArrayList<String> findplaces(String text, int max) throws Exception {
		JSONArray places = search(URLEncoder.encode(text, "UTF-8"), max);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < places.length(); i++)
			names.add(places.getJSONObject(i).getString("display_name"));
		return names;
	}
}
