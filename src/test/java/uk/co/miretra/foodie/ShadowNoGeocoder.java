package uk.co.miretra.foodie;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/**
 * Robolectric has no geocoding backend: a lookup waits 15 s for an answer that never comes, then
 * throws. This makes lookups throw at once, as on a device without one, so the app falls back on
 * GeoCoder without the wait. Set for every test in robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowNoGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }
}
