/*
 * Stand-in for Google Maps' GoogleMap: keeps its markers and camera and shows them in a plain
 * panel (the camera centre and zoom, then one row per marker, top z-index first). Tapping a row
 * shows that marker's info window (from the InfoWindowAdapter, else its title and snippet);
 * tapping the window calls the OnInfoWindowClickListener. Camera moves and animations finish at
 * once.
 */
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final FrameLayout panel;
    private final LinearLayout rows;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private View infoWindow;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(FrameLayout panel) {
        this.panel = panel;
        rows = new LinearLayout(panel.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        panel.addView(rows);
        showMarkers();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        showMarkers();
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
        showMarkers();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        // Google Maps clamps the zoom to the map's supported range, but this stub keeps any value
        // it is given, so zoomTo(30) shows zoom 30.0 in the panel.
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        showMarkers();
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /**
     * Moves at once, so the callback hears onFinish before this returns.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The stand-in has no location layer, so this changes nothing.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The stand-in shows no indoor maps, so this changes nothing.
     */
    public void setIndoorEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Called at once when the map has already loaded.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            callback.onMapLoaded();
        }
    }

    void onLoaded() {
        loaded = true;
        if (mapLoadedCallback != null) {
            mapLoadedCallback.onMapLoaded();
        }
    }

    /**
     * Puts the marker's info window over the panel, replacing any other.
     */
    public void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            // Google Maps draws the view from getInfoContents inside its default window frame, but
            // this stub shows that view bare, just like one from getInfoWindow.
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(panel.getContext());
            text.setText(TextUtils.isEmpty(marker.getSnippet()) ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            text.setBackgroundColor(0xFFFFFFFF);
            window = text;
        }
        // This replaces any click listener the adapter had set on the view it returned.
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // Google Maps draws the info window as a still image, so views inside it take no taps of
        // their own; here the view itself is added, so child views with their own listeners still
        // respond.
        infoWindow = window;
        panel.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            panel.removeView(infoWindow);
            infoWindow = null;
        }
    }

    private void showMarkers() {
        rows.removeAllViews();
        TextView camera = new TextView(panel.getContext());
        camera.setText(String.format(Locale.US, "%.5f, %.5f (zoom %.1f)", target.latitude, target.longitude, zoom));
        rows.addView(camera);
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(b.getZIndex(), a.getZIndex());
            }
        });
        for (final Marker marker : sorted) {
            TextView row = new TextView(panel.getContext());
            row.setText(TextUtils.isEmpty(marker.getTitle()) ? marker.getPosition().toString() : marker.getTitle());
            if (marker.getIcon() != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(panel.getResources(), marker.getIcon().getBitmap()), null, null, null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    marker.showInfoWindow();
                }
            });
            rows.addView(row);
        }
    }
}
