/*
 * Plots the current query's restaurants on a Google map, choosing each icon by rank, and adds a
 * marker for the device position. Tapping a marker's info window opens RestDetails for that
 * restaurant. The map is requested asynchronously whenever the view is created, and onMapReady
 * draws everything. Because the fragment is retained, mMap survives re-creation, so only the first
 * map fits the camera automatically.
 */
package uk.co.miretra.foodie.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

public class RestMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);
        getMapAsync(this);
        return v;
    }

    private void drawmap(boolean autoCamera) {
        ArrayList<Restaurant> rl = Michelin.query.getResult();
        BitmapDescriptor me= BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position);
        BitmapDescriptor star= BitmapDescriptorFactory.fromResource(android.R.drawable.star_on);
        BitmapDescriptor gourmand= BitmapDescriptorFactory.fromResource(R.drawable.ic_gourmand);
        BitmapDescriptor cheap= BitmapDescriptorFactory.fromResource(R.drawable.ic_cheap);
        // Maps marker ids to restaurants so the info-window listener can look up the tapped one;
        // the position marker is not added here.
        final HashMap<String,Restaurant> restlist=new HashMap<>();
        LatLngBounds.Builder build=new LatLngBounds.Builder();
        //markers for restaurants
        for (int i = 0; i < rl.size(); i++){
            Marker m;
            MarkerOptions mo = new MarkerOptions();
            LatLng ll = new LatLng(rl.get(i).getLatitude(), rl.get(i).getLongitude());
            mo.position(ll);
            mo.title(rl.get(i).getName());
            // Stars take priority over gourmand, and gourmand over cheap; a restaurant with none
            // of these keeps the default marker.
            if (rl.get(i).getStars() > 0)
                mo.icon(star);
            else if (rl.get(i).isGourmand())
                mo.icon(gourmand);
            else if (rl.get(i).isCheap())
                mo.icon(cheap);

            m = mMap.addMarker(mo);
            if (m!=null)
                restlist.put(m.getId(),rl.get(i));
            // The bounds grow to include every restaurant's position, even when addMarker returned
            // null.
            build.include(ll);
        }
        //special marker for my position
        MarkerOptions mo=new MarkerOptions();
        mo.icon(me);
        mo.position(new LatLng(Michelin.get().getLatitude(),Michelin.get().getLongitude()));
        mMap.addMarker(mo);
        //click event to open the selected restaurant
        mMap.setOnInfoWindowClickListener(marker -> {
            Michelin.current= restlist.get(marker.getId());
            startActivity(new Intent(getActivity(),RestDetails.class));
        });
        if(autoCamera)
            mMap.setOnCameraIdleListener(() -> {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(build.build(), 50));
                mMap.setOnCameraIdleListener(null);
            });
        else
            mMap.setOnCameraIdleListener(null);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // True only for the first map this retained fragment receives; later maps skip the
        // auto-fit.
        final boolean autoCamera=mMap==null;
        mMap=map;
        drawmap(autoCamera);
    }
}
