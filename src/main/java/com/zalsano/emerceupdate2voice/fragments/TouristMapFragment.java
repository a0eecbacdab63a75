/*
 * Shows tourist sites from the local SQLite database as markers on a Google map hosted in a child
 * SupportMapFragment. When the map is ready, it is configured, gets a custom info window and click
 * handling, and initMarkers fills it from a filtered query. initMarkers also fits the camera
 * around the markers. Requests to focus the default area or one tourist that arrive before the map
 * has loaded are parked in shouldShow and replayed once from onMapLoaded. The host can pass an
 * UpdateInterface through setData; it is called after each marker load so the host can read
 * getSubTitle.
 */
package com.zalsano.emerceupdate2voice.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.BaseActivity;
import com.zalsano.emerceupdate2voice.activities.TouristInfoDetailsActivity;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.models.mainmodels.TouristInfoModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.utils.ConfigUnits;
import com.zalsano.emerceupdate2voice.utils.ImageUtils;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.widgets.MapTriangleView;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class TouristMapFragment extends BaseFragment {

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private String subTitle;
    /**
     * Maps each marker added by initMarkers to its tourist row id. Markers not in this map, such
     * as the one focusToDefault adds, get the default info window and only show an error on click.
     */
    private HashMap<Marker, Integer> mapIcons = new HashMap<>();
    /**
     * Pending focus request: null means none, a negative value means the default area, and
     * anything else is a tourist id. It is consumed once by onMapLoaded.
     */
    private Integer shouldShow = null;
    /**
     * Becomes true in onMapLoaded and is never reset. Until then, focus requests are deferred
     * instead of moving the camera.
     */
    private boolean isInitialized = false;
    private UpdateInterface updateSubTitleInterface;
    /**
     * Not reset between initMarkers runs, so each new marker gets a higher z-index than every
     * earlier one and is drawn above it.
     */
    private float zIndex = 0;
    private View emptyView;
    private ProgressBar progressView;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the root of map_fragment to be a FrameLayout.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.map_fragment, container, false);

        emptyView = root.findViewById(R.id.empty_view);
        progressView = (ProgressBar)root.findViewById(R.id.progress);
        // A fresh map fragment is made for each view creation and put into map_container below.
        // Everything map-related starts in its async ready callback.
        mapFragment = new SupportMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (map != null) {
                    // Before Android M, permissions are granted at install, so the location layer
                    // is enabled directly. From M on, enableLocation first checks both runtime
                    // grants, because enabling it needs them.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        map.setMyLocationEnabled(true);
                    } else {
                        enableLocation();
                    }

                    map.setIndoorEnabled(false);
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setRotateGesturesEnabled(false);
                    MapsInitializer.initialize(getActivity());
                    map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                        @Override
                        public View getInfoWindow(Marker marker) {
                            // A null result makes the Maps API fall back to getInfoContents, which
                            // also returns null, so markers not from initMarkers get the standard
                            // title window.
                            if (!mapIcons.containsKey(marker))
                                return null;

                            View view = inflater.inflate(R.layout.dialog_map_preview, null);

                            // A helper is taken for each info window and given back in the finally
                            // block, even if the query throws.
                            SQLiteDataHelper helper = getHelperInternal();

                            try {
                                int actionBarColor = LFUtils.getActionBarColor(helper);
                                TouristInfoModel tourist =
                                        helper.getTouristDAO().queryForId(mapIcons.get(marker));

                                // If no row matches the id, the inflated preview is still returned
                                // without being filled in.
                                if (tourist != null) {
                                    LayerDrawable layerDrawable = (LayerDrawable) view.findViewById(
                                            R.id.parent).getBackground();
                                    ((GradientDrawable) layerDrawable.findDrawableByLayerId(
                                            R.id.background)).setColor(actionBarColor);
                                    view.findViewById(R.id.cancel).setVisibility(View.GONE);
                                    ((TextView) view.findViewById(R.id.title)).setText(
                                            tourist.getTitle());
                                    ((TextView) view.findViewById(R.id.description)).setText(
                                            !TextUtils.isEmpty(tourist.getBriefDescription()) ?
                                                    tourist.getBriefDescription() :
                                                    tourist.getAddress());

                                    ImageView image = (ImageView) view.findViewById(R.id.image);

                                    // An image id of 0 hides the image view. A nonzero id whose
                                    // file is missing leaves the view visible but empty.
                                    if (tourist.getImageId() != 0) {
                                        File file = ImageUtils.getImageFile(tourist.getImageId());
                                        if (file.exists()) {
                                            image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                        }
                                    } else
                                        image.setVisibility(View.GONE);

                                    MapTriangleView triangle = (MapTriangleView) view.findViewById(
                                            R.id.triangle);

                                    // The pointer triangle uses the same action bar color as the
                                    // bubble background, so the two look like one shape.
                                    triangle.setPaintColor(actionBarColor);
                                    triangle.setVisibility(View.VISIBLE);
                                }
                            } finally {
                                if (helper != null)
                                    OpenHelperManager.releaseHelper();
                            }

                            return view;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return null;
                        }

                    });
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // Only markers from initMarkers open the details screen. It gets the
                            // tourist id and the hosting activity's own "title" extra, and its
                            // result goes back to the activity under REQUEST_DETAILS.
                            if (mapIcons.containsKey(marker))
                                getActivity().startActivityForResult(new Intent(getActivity(),
                                                TouristInfoDetailsActivity.class)
                                                .putExtra("id", (Serializable) mapIcons.get(marker))
                                                .putExtra("title",
                                                        getActivity().getIntent().getStringExtra("title")),
                                        BaseActivity.REQUEST_DETAILS);
                            else
                                CancelableSnackBar.make(getRootView(), getActivity(),
                                        R.string.error_map_loading, -1).show();
                        }

                    });
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                        @Override
                        public void onMapLoaded() {
                            // From here on, focus calls act at once. Any single request parked in
                            // shouldShow beforehand is replayed below.
                            isInitialized = true;
                            if (shouldShow == null)
                                return;

                            // a negative value requests the default area, otherwise a tourist id
                            if (shouldShow < 0)
                                focusToDefault(true);
                            else
                                focusOnTourist(shouldShow);

                            // Cleared so the parked request is not replayed a second time.
                            shouldShow = null;
                        }

                    });
                    // Runs before onMapLoaded has fired. Any focusToDefault call inside it is only
                    // recorded in shouldShow at this point.
                    initMarkers();
                }
            }

        });
        // The map fragment is placed in map_container of the inflated root. Until that transaction
        // runs, onMapReady is not called.
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment)
                .addToBackStack(null).commit();

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Warns once when the activity is created. Markers still come from the local database.
        if (!Network.isNetworkAvailable(getActivity()))
            CancelableSnackBar.make(getRootView(), getActivity(),
                    R.string.network_unavailable, -1).show();

        // Tints the indeterminate spinner with the interactive color, using MULTIPLY blending.
        progressView.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(getActivity()), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Returns this so it can be chained after the constructor. The callback fires after each
     * completed initMarkers run.
     */
    public TouristMapFragment setData(UpdateInterface updateSubTitleInterface) {
        this.updateSubTitleInterface = updateSubTitleInterface;
        return this;
    }

    /**
     * Needs map to be set, so it is called from onMapReady. Each run replaces all markers and
     * rebuilds mapIcons and subTitle.
     */
    public void initMarkers() {
        SQLiteDataHelper helper = getHelperInternal();
        Cursor cursor = null, images = null;

        try {
            // Three tag id sets for action type 15 and the current language, differing only in the
            // boolean flags. The FalseAnd and FalseOr sets decide whether filtering is on.
            Set<Integer> tagsIdFalseAnd = helper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, true, false, false, false, null);
            Set<Integer> tagsIdTrueAnd = helper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, false, false, false, true, null);
            Set<Integer> tagsIdFalseOr = helper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, true, false, false, true, null);

            // tagsItem holds the item ids allowed by the conditional tags computed from the
            // FalseAnd and FalseOr sets.
            Set<Integer> tagsItem = helper.getPreparedQueries().getItemsWithConditionalTags(15, Global.currentLanguage, tagsIdFalseAnd, tagsIdFalseOr);
            // Both are cleared before rebuilding so repeated runs do not duplicate markers.
            // map.clear also removes any marker added by focusToDefault.
            mapIcons.clear();
            map.clear();

            String[] projection = new String[]{"latitude", "longitude", "localizedTitle", "T._id", "mapIcon"};
            // Filtering counts as on when either tag set is non-empty, and only then is a subtitle
            // text set.
            boolean filteringOn = !tagsIdFalseAnd.isEmpty() || !tagsIdFalseOr.isEmpty();
            subTitle = (filteringOn) ? getString(R.string.tags_filter_on) : null;

            // With filtering on, an empty or null tagsItem leaves cursor null, which leads to the
            // default area. In the inner branch both sets are non-empty, so its check reduces to
            // that same tagsItem test.
            if (filteringOn)
                if (!tagsIdFalseAnd.isEmpty() && !tagsIdFalseOr.isEmpty()) {
                    if (tagsItem == null || tagsItem.isEmpty() || tagsIdFalseAnd.isEmpty() || (tagsIdFalseOr.isEmpty() && !tagsIdTrueAnd.isEmpty()))
                        cursor = null;
                    else
                        cursor = helper.getPreparedQueries().getTouristsForMap(Global.currentLanguage, tagsItem.isEmpty() ? null : tagsItem, projection);

                } else if (tagsItem == null || tagsItem.isEmpty())
                    cursor = null;
                else
                    cursor = helper.getPreparedQueries().getTouristsForMap(Global.currentLanguage, tagsItem.isEmpty() ? null : tagsItem, projection);
            else
                cursor = helper.getPreparedQueries().getTouristsForMap(Global.currentLanguage, tagsItem.isEmpty() ? null : tagsItem, projection);

            // No cursor or no rows goes to the else branch, which falls back to the default area.
            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<Double> latitude = new ArrayList<>();
                ArrayList<Double> longitude = new ArrayList<>();

                do {
                    double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    String title = cursor.getString(cursor.getColumnIndex("localizedTitle"));
                    // mapIcon is an image id. The first _id returned by getImages for it and type
                    // 1010 becomes the icon file id, and 0 keeps the standard marker.
                    int imageId = cursor.getInt(cursor.getColumnIndex("mapIcon"));
                    int iconId = 0;

                    images = helper.getPreparedQueries().getImages(imageId, 1010, "_id");

                    if (images.moveToFirst())
                        iconId = images.getInt(images.getColumnIndex("_id"));
                    // Closed on each pass, as a new cursor is opened per row. The finally block
                    // only covers a cursor left open by an exception.
                    images.close();
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    LatLng position = new LatLng(lat, lng);
                    MarkerOptions marker = new MarkerOptions().position(position).title(title);

                    if (iconId != 0)
                        addIconToMarkerOptions(marker, ImageUtils.getImageFile(iconId));

                    // Raising zIndex per row draws later rows on top when markers overlap.
                    marker.zIndex(zIndex);
                    zIndex++;

                    // The Marker returned by addMarker is the key that the info window and click
                    // listener look up.
                    mapIcons.put(map.addMarker(marker), id);

                    // coordinates of 999 are left out of the bounds calculation
                    if (lng != 999 && lat != 999) {
                        longitude.add(lng);
                        latitude.add(lat);
                    }

                    if (!cursor.moveToNext())
                        break;
                } while (true);

                // Every marker here may carry 999 coordinates; then both lists stay empty and the
                // camera falls back to the default area.
                if (latitude.isEmpty()) {
                    focusToDefault(true);
                    if (updateSubTitleInterface != null)
                        updateSubTitleInterface.update();
                    return;
                }
                // Example: latitudes 45.0 and 45.4, longitudes 13.0 and 13.6, both deltas 0.1. The
                // spreads are 0.4 and 0.6 and the center is 45.2, 13.3. The box then runs from
                // 44.7 to 45.7 and from 12.6 to 14.0, which is the markers' span widened by half
                // the spread plus the delta on each side.
                double maxLatitude = Collections.max(latitude);
                double minLatitude = Collections.min(latitude);
                double maxLongitude = Collections.max(longitude);
                double minLongitude = Collections.min(longitude);

                double discrepancyLatitude = maxLatitude - minLatitude;
                double discrepancyLongitude = maxLongitude - minLongitude;

                double finalLatitude = minLatitude + discrepancyLatitude / 2;
                double finalLongitude = minLongitude + discrepancyLongitude / 2;

                // The config deltas add the same fixed margin used by focusToDefault, so a single
                // marker (spread 0) still gets a box of 2 × delta.
                double latitudeDelta = ConfigUnits.getFloat(helper, "mapLatitudeDelta");
                double longitudeDelta = ConfigUnits.getFloat(helper, "mapLongitudeDelta");

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(new LatLng(finalLatitude + discrepancyLatitude + latitudeDelta, finalLongitude + discrepancyLongitude + longitudeDelta));
                builder.include(new LatLng(finalLatitude + discrepancyLatitude + latitudeDelta, finalLongitude - discrepancyLongitude - longitudeDelta));
                builder.include(new LatLng(finalLatitude - discrepancyLatitude - latitudeDelta, finalLongitude - discrepancyLongitude - longitudeDelta));
                builder.include(new LatLng(finalLatitude - discrepancyLatitude - latitudeDelta, finalLongitude + discrepancyLongitude + longitudeDelta));

                LatLngBounds bounds = builder.build();
                // Padding 0 means the bounds touch the map edges; the screen size is given so the
                // update does not need the map view to be laid out, as this method can run from
                // onMapReady before onMapLoaded has fired.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDisplayMetrics().heightPixels, 0);

                // The jump puts the camera on the bounds at once. The animation's callbacks are
                // what hide the spinner and empty view, whether it finishes or is cancelled.
                map.moveCamera(update);
                map.animateCamera(update, 2000, new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        // Only emptyView is checked, since onCreateView assigns both views
                        // together.
                        if (emptyView != null) {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView != null) {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                });
            } else
                focusToDefault(true);

            // Reached after both the marker path and the no-row path. The all-999 case above calls
            // the callback itself before returning.
            if (updateSubTitleInterface != null)
                updateSubTitleInterface.update();
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the subtitle callback is then skipped.
            e.printStackTrace();
        } finally {
            // Each cursor is closed only if still open, because the loop may already have closed
            // images.
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            if (images != null && !images.isClosed())
                images.close();

            // Balances the getHelperInternal call at the start of the method.
            if (helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Centers on the configured map position, widened by the configured deltas. Before onMapLoaded
     * it only records a request.
     */
    public void focusToDefault(boolean animated) {
        if (!isInitialized) {
            // remember the request until the map has loaded
            if (shouldShow == null || shouldShow < 0)
                shouldShow = -1;

            return;
        }

        SQLiteDataHelper helper = getHelperInternal();

        try {
            // Center and deltas are config floats. For example, center 45, 13 with deltas 0.5
            // gives a box from 44.5 to 45.5 and from 12.5 to 13.5.
            double latitude = ConfigUnits.getFloat(helper, "mapLatitude");
            double longitude = ConfigUnits.getFloat(helper, "mapLongitude");
            double latitudeDelta = ConfigUnits.getFloat(helper, "mapLatitudeDelta");
            double longitudeDelta = ConfigUnits.getFloat(helper, "mapLongitudeDelta");

            LatLng position = new LatLng(latitude, longitude);

            MarkerOptions marker = new MarkerOptions().position(position);

            // This plain marker is not put in mapIcons, so clicking its info window shows the
            // loading error snackbar.
            map.addMarker(marker);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(new LatLng(latitude + latitudeDelta, longitude + longitudeDelta));
            builder.include(new LatLng(latitude + latitudeDelta, longitude - longitudeDelta));
            builder.include(new LatLng(latitude - latitudeDelta, longitude - longitudeDelta));
            builder.include(new LatLng(latitude - latitudeDelta, longitude + longitudeDelta));
            builder.include(position);

            LatLngBounds bounds = builder.build();

            // With animated false, only the marker is added: the camera is not moved and the
            // overlays stay visible.
            if (animated) {
                // The sizeless bounds form needs the map to be laid out. That holds here because
                // this point is only reached after onMapLoaded.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 0);

                map.moveCamera(update);
                map.animateCamera(update, new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }

                });
            }

            // The warning is repeated on each default focus made after loading.
            if (!Network.isNetworkAvailable(getActivity()))
                CancelableSnackBar.make(getRootView(), getActivity(),
                        R.string.network_unavailable, -1).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Replaces the standard pin with the icon file scaled to 36×41 dp. A missing or empty file
     * leaves the standard pin.
     */
    private void addIconToMarkerOptions(MarkerOptions marker, File file) {
        if (file != null && file.exists() && file.length() > 0)
            marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                    BitmapFactory.decodeFile(file.getAbsolutePath()),
                    (int) ImageUtils.dpToPx(getActivity(), 36),
                    (int) ImageUtils.dpToPx(getActivity(), 41), false)));
    }

    /**
     * Zooms to level 15 on the marker with this tourist id and opens its info window. Before
     * loading, the id replaces any pending default request.
     */
    public void focusOnTourist(int id) {
        if (!isInitialized) {
            shouldShow = id;
            return;
        }

        if (!Network.isNetworkAvailable(getActivity()))
            CancelableSnackBar.make(getRootView(), getActivity(),
                    R.string.network_unavailable, -1).show();

        // A linear scan of the markers. If no marker has the id, nothing moves and the spinner and
        // empty view stay shown.
        for (Marker marker : mapIcons.keySet()) {
            // The Integer value is unboxed, so the comparison is by number, not by object
            // identity.
            if (mapIcons.get(marker) == id) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        if (emptyView!=null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (emptyView!=null) {
                            emptyView.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                        }
                    }

                });
                // Opening the window calls the adapter's getInfoWindow, which builds the preview
                // for this tourist.
                marker.showInfoWindow();

                break;
            }
        }
    }

    /**
     * Null while filtering is off, and also before initMarkers has run.
     */
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing until the map is ready or until both fine and coarse location are granted. It
     * is public, so it can be called again once the grants exist.
     */
    public void enableLocation() {
        if (map != null && ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);
    }

}
