/*
 * Shows recycling dropoffs for one category and material as numbered markers on a Google map,
 * opens a dropoff's details from its info window, and can repeat the search around the map's
 * centre. onCreate reads category, subcategory and an optional dropoff list from the intent and
 * requests the map asynchronously. onStart connects the LocationFinder, whose onLocationReady
 * fetches dropoffs only when none are held. fetchDropoffs parks the request in pendingSearch until
 * onMapReady sets googleMap, and each non-empty Volley response replaces dropoffs and redraws
 * through addDropoffMarkers. markerDropoffs links each drawn marker to its dropoff for the info
 * window and the details screen.
 */
package com.ellevia.recyclepedia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.mapview.LocationFinder;
import app.mapview.UserInteractionLayout;
import app.model.Dropoff;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ellevia.recyclepedia.R;

import base.BaseActivity;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import network.GsonRequest;
import network.VolleySingleton;
import util.AboutDialog;
import util.AppLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DropoffsMapsActivity
        extends BaseActivity
        implements LocationFinder.LocationReadyCallback, UserInteractionLayout.UserInteractionListener, OnMapReadyCallback {

    private static final String LOG_TAG = AppLogger.makeLogTag(DropoffsMapsActivity.class);

    private GoogleMap googleMap;
    /**
     * Starts empty and is replaced in onCreate by the intent's "dropoffs" extra, which leaves it
     * null when that extra is absent. Each later non-empty fetch result replaces it again.
     */
    private ArrayList<Dropoff> dropoffs = new ArrayList<Dropoff>();
    /**
     * Looked up by the info window and by openDropoffDetails to find the dropoff behind a tapped
     * marker.
     */
    private Map<Marker, Dropoff> markerDropoffs = new HashMap<Marker, Dropoff>();
    private LocationFinder locationHelper;
    private String category;
    private String subcategory;
    /**
     * Coordinates of a search asked for before the map was ready; onMapReady sends it.
     */
    private LatLng pendingSearch;

    private void addDropoffMarkers() {
        // This runs from onMapReady and again after each fetch, so whichever comes second draws
        // the markers. dropoffs is null when the intent had no "dropoffs" extra, and bounds need
        // at least one dropoff.
        if(googleMap == null || dropoffs == null || dropoffs.isEmpty()) return;

        // Widened by each dropoff's position so the camera can frame every marker at once.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        IconGenerator markerGenerator = new IconGenerator(this);
        markerGenerator.setStyle(IconGenerator.STYLE_GREEN);

        Dropoff dropoff;
        AppLogger.debug(LOG_TAG, "Dropoffs:" + dropoffs);
        for(int i = 0; i < dropoffs.size(); i++) {
            dropoff = dropoffs.get(i);
            LatLng location = new LatLng(dropoff.getLatitude(), dropoff.getLongitude());

            // Marker labels are 1-based: the first dropoff in the list shows "1" and the tenth
            // shows "10".
            Bitmap numberMarker = markerGenerator.makeIcon(Integer.toString(i + 1));

            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .title(dropoff.company)
                    .icon(BitmapDescriptorFactory.fromBitmap(numberMarker))
            );

            // Associate dropoff with marker.
            markerDropoffs.put(marker, dropoff);

            bounds.include(location);
        }

        // Zoom to bounding box.
        LatLngBounds bbox = bounds.build();
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // Padding is a fifth of the shorter screen side, so a 1080 by 1920 display leaves 216
        // pixels around the markers.
        int padding = (int) (Math.min(w, h) * 0.2);
        // Passing an explicit width and height lets newLatLngBounds be used even before the map
        // view has been measured.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bbox, w, h, padding));
    }

    private void onRedoSearchClicked(Button btn, ImageView hereView, View v) {
        // Made unclickable at once so repeated taps before it hides do not start more fetches.
        btn.setClickable(false);

        LatLng mapLocation = googleMap.getCameraPosition().target;
        // Markers vanish before the new results arrive. If the search returns nothing, the map
        // stays empty, because onDropoffsLoaded only redraws on a non-empty result.
        googleMap.clear();

        fetchDropoffs(mapLocation.latitude, mapLocation.longitude);

        // Hide button.
        btn.setVisibility(View.INVISIBLE);
        hereView.setVisibility(View.INVISIBLE);
    }

    private void openDropoffDetails(Marker marker) {
        // A marker with no dropoff entry opens nothing.
        if (!markerDropoffs.containsKey(marker)) return;

        Intent intent = new Intent(this, DropoffDetailsActivity.class);
        intent.putExtra("dropoff", markerDropoffs.get(marker));
        startActivity(intent);
    }

    private void onDropoffsLoaded(final Dropoff[] dropoffs) {
        AppLogger.debug(LOG_TAG, "Got dropoffs:" + Arrays.asList(dropoffs));

        // An empty response leaves dropoffs and the drawn markers as they were.
        if (dropoffs.length > 0) {
            googleMap.clear();
            this.dropoffs = new ArrayList<Dropoff>(Arrays.asList(dropoffs));
            addDropoffMarkers();
        }
    }

    private static void showNetworkError(Context context, VolleyError error) {
        // The error is logged wrapped in a one-element list; the user only sees the generic
        // network message.
        AppLogger.debug(LOG_TAG, Arrays.asList(error).toString());
        Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_LONG).show();
    }

    private void fetchDropoffs(double lat, double lng) {
        // Results are drawn on the map, so a search asked before onMapReady is sent from there.
        if (googleMap == null) {
            // Only the latest early request is kept; an earlier pending one is overwritten.
            pendingSearch = new LatLng(lat, lng);
            return;
        }

        try {
            StringBuilder get = new StringBuilder(getString(R.string.dropoffs_endpoint));
            // URLEncoder turns spaces into plus signs, so a material such as "Glass Bottles" is
            // sent as material=Glass+Bottles. Encoding with a named charset can throw
            // UnsupportedEncodingException, an IOException, which the catch below handles.
            get.append("?class=").append(URLEncoder.encode(category, "utf-8"));
            get.append("&material=").append(URLEncoder.encode(subcategory, "utf-8"));
            // Coordinates use Java's default double text with a dot separator, for example
            // lat=49.2827.
            get.append("&lat=").append(lat);
            get.append("&lng=").append(lng);

            AppLogger.debug(LOG_TAG, "get=" + get.toString());

            GsonRequest<Dropoff[]> request = new GsonRequest<Dropoff[]>(
                    Request.Method.GET,
                    get.toString(),
                    Dropoff[].class,
                    null,
                    response -> onDropoffsLoaded(response),
                    error -> showNetworkError(this, error));

            // Add the request to the RequestQueue.
            VolleySingleton.getInstance(this).addToRequestQueue(request);
        } catch (IOException ex) {
            AppLogger.error(LOG_TAG, "IOException loading dropoffs", ex);
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInteractionStart() {
        // Gestures before the map is ready are ignored, since the redo button would read the
        // camera of a map that does not exist yet.
        if (googleMap == null) return;

        ImageView hereView = findViewById(R.id.map_here);
        // The map_here view is null-checked and shown only if it is found.
        if (hereView != null) hereView.setVisibility(View.VISIBLE);

        Button btn = findViewById(R.id.map_redo_search_here_btn);

        // Reset button.
        btn.setClickable(true);

        // The listener is replaced on every gesture start, so it always holds the views looked up
        // here.
        btn.setOnClickListener(view -> onRedoSearchClicked(btn, hereView, view));

        btn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInteractionEnd() {

    }

    @Override
    public void onLocationReady(Location location) {
        // A null location falls back to latitude and longitude 0.0, and the search is still sent
        // with those values.
        double lat = 0.0;
        double lng = 0.0;
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }

        // Dropoffs passed in by the intent, or already loaded, suppress the location-based fetch;
        // a null or empty list lets it run.
        if (dropoffs == null || dropoffs.isEmpty())
            fetchDropoffs(lat, lng);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LocationFinder gets the request and result codes before the base class handles the
        // result.
        locationHelper.onActivityResult(requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropoffs_maps);

        category = getIntent().getStringExtra("category");
        subcategory = getIntent().getStringExtra("subcategory");
        // Null when the caller sent no "dropoffs" extra; addDropoffMarkers and onLocationReady
        // both check for that.
        dropoffs = getIntent().getParcelableArrayListExtra("dropoffs");

        AppLogger.debug(LOG_TAG, "onCreate called" +
                " category[" + category + "]" +
                " subCategory[" + subcategory + "]" +
                " dropoffs[" + dropoffs + "]");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(subcategory);
        setSupportActionBar(toolbar);

        // Built here because onStart, which always follows onCreate, connects it.
        locationHelper = new LocationFinder(this);

        // Map will be added asynchronously.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later with the map, and that is when intent-supplied markers and
        // deferred searches are drawn.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dropoffs_map, menu);

        // Change list menu item icon to white.
        MenuItem list = menu.findItem(R.id.action_list);
        // Tinting needs API 21; older devices keep the icon's own colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            list.getIcon().setTint(Color.WHITE);

        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Setting this field is what lets fetchDropoffs and addDropoffMarkers proceed instead of
        // returning early.
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(true);

        // Set custom info window.
        final View infoView = getLayoutInflater().inflate(R.layout.map_marker_inline, findViewById(R.id.map_container), false);
        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return infoView;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                TextView info = infoView.findViewById(R.id.map_marker_title);
                TextView address = infoView.findViewById(R.id.map_marker_address);
                TextView phoneNumber = infoView.findViewById(R.id.map_marker_phone);

                int vis;
                Dropoff data = markerDropoffs.get(marker);
                // A marker with no dropoff shows only its title. Address and phone are hidden so
                // they do not show a previous dropoff's values.
                if (data == null) {
                    vis = View.GONE;
                    info.setText(marker.getTitle());
                } else {
                    vis = View.VISIBLE;
                    info.setText(data.company);
                    address.setText(data.address1);
                    phoneNumber.setText(data.phone1);
                }
                address.setVisibility(vis);
                phoneNumber.setVisibility(vis);
                return infoView;
            }
        });

        // Set click handler.
        this.googleMap.setOnInfoWindowClickListener(marker -> openDropoffDetails(marker));

        // Draws dropoffs that came with the intent, then sends any search that fetchDropoffs
        // deferred before the map existed.
        addDropoffMarkers();
        if (pendingSearch != null) fetchDropoffs(pendingSearch.latitude, pendingSearch.longitude);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_about) {
            AboutDialog.show(this);
            return true;
        } else if (id == R.id.action_list) {
            invalidateOptionsMenu();
            Intent intent = new Intent(this, DropoffsListActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("subcategory", subcategory);
            // Passes the dropoffs held now, which may be null or the latest fetch result, along
            // with the category and material.
            intent.putExtra("dropoffs", dropoffs);
            startActivity(intent);
        }

        // The list action falls through, so the base class's result is returned for it too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Once connected, onLocationReady is called to map initial dropoffs.
        locationHelper.connect();
    }

    @Override
    public void onStop() {
        locationHelper.disconnect();
        super.onStop();
    }
}
