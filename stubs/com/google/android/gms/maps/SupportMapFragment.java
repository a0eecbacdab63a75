/*
 * Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain panel
 * listing the map's markers. getMapAsync hands over the GoogleMap once the view exists; the map
 * counts as loaded after its first layout.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            callbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout panel = new FrameLayout(getActivity());
        map = new GoogleMap(panel);
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
        callbacks.clear();
        final GoogleMap loading = map;
        view.post(new Runnable() {
            @Override
            public void run() {
                loading.onLoaded();
            }
        });
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }
}
