package com.zalsano.emerceupdate2voice.activities;

import android.os.Bundle;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.utils.ActivityUnits;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one place on a map: a marker at the latitude and longitude extras (Double), titled with
 * the "title" extra, which is also the screen title.
 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra(ActivityUnits.TITLE);
        final LatLng position = new LatLng(getIntent().getDoubleExtra(ActivityUnits.LATITUDE, 0),
                getIntent().getDoubleExtra(ActivityUnits.LONGITUDE, 0));
        setTitle(title);

        SupportMapFragment mapFragment = new SupportMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.addMarker(new MarkerOptions().position(position).title(title));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_content_container, mapFragment).commit();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }
}
