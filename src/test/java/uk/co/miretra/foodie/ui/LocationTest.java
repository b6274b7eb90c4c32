/*
 * Checks that location fixes update Michelin.curloc according to the pr_location preference, and
 * stop doing so while the screen is off. fix builds a Location for one provider with a set
 * latitude, a fixed longitude and the current time. deliver feeds a fix to the shadow
 * LocationManager and idles the main looper so the listener's callback runs before the assert.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import uk.co.miretra.foodie.AppTest;

/** Location updates follow the provider preference and the screen. */
public class LocationTest extends AppTest {

    private static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(-0.1);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static void deliver(ShadowLocationManager lm, Location l) {
        lm.simulateLocation(l);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void updatesFollowTheProviderPreferenceAndTheScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Robolectric shows no permission dialog, so the permissions are granted and the result
        // callback is called by hand. Main then takes fixes, as the first delivery shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLocationManager lm = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        deliver(lm, fix(LocationManager.NETWORK_PROVIDER, 51.1));
        assertEquals(51.1, Michelin.curloc.getLatitude(), 0);

        // With pr_location at "2", the next network fix is ignored and the GPS fix is applied.
        // commit writes the change before the next fix arrives.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pr_location", "2").commit();
        deliver(lm, fix(LocationManager.NETWORK_PROVIDER, 51.2));
        assertEquals(51.1, Michelin.curloc.getLatitude(), 0);
        deliver(lm, fix(LocationManager.GPS_PROVIDER, 51.3));
        assertEquals(51.3, Michelin.curloc.getLatitude(), 0);

        // After screen off, the 51.4 fix is not applied and the latitude stays at 51.3.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        deliver(lm, fix(LocationManager.GPS_PROVIDER, 51.4));
        assertEquals(51.3, Michelin.curloc.getLatitude(), 0);
        // With activitystarted called and the screen back on, the next fix is applied again.
        Michelin.get().activitystarted();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        deliver(lm, fix(LocationManager.GPS_PROVIDER, 51.5));
        assertEquals(51.5, Michelin.curloc.getLatitude(), 0);
    }
}
