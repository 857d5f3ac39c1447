package com.ellevia.recyclepedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.*;
import android.os.Looper;
import android.view.*;

import com.ellevia.recyclepedia.ui.*;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import app.model.Dropoff;
import backend.BackendServer;

/** The map screen, from the dropoffs list's map menu item. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private static final String EAST = "Eastside Return Depot", HARBOUR = "Harbour Auto Parts";
    private final Application app = RuntimeEnvironment.getApplication();
    private DropoffsMapsActivity activity;
    /**
     * Assigned only inside the getMapAsync callback, so it stays null until that callback has run.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location finder keeps a fix in statics, and a fix left by an earlier test would
        // change where the map searches.
        TestSupport.resetLocationFinder();
    }

    /**
     * The list screen needs these two extras. The direct-open tests reuse them with setClass, so
     * the map starts with a category but no dropoffs.
     */
    private Intent listIntent() {
        return new Intent(app, DropoffsListActivity.class)
                .putExtra("category", "Batteries").putExtra("subcategory", "Automotive Batteries");
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume before the fragment is
        // looked up.
        activity = Robolectric.buildActivity(DropoffsMapsActivity.class, intent).setup().get();
        fragment().getMapAsync(m -> map = m);
        // Idling runs the work queued on the main thread, so callers can use map and the screen
        // right after open returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openFromList() throws Exception {
        DropoffsListActivity list = Robolectric.buildActivity(DropoffsListActivity.class, listIntent()).setup().get();
        // Clicking the map item before both rows have loaded would start the map from an empty
        // list, so the test polls until the list's request has answered.
        TestSupport.waitFor(() -> TestSupport.rows(list, R.id.dropoffs_view).size() == 2);
        shadowOf(list).clickMenuItem(R.id.action_map);
        open(shadowOf(list).getNextStartedActivity());
    }

    private DropoffsMapFragment fragment() {
        return (DropoffsMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private List<String> titles() {
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    /**
     * Keeps the messages under the activity's tag that start with the prefix, and the reduce keeps
     * the later of each pair. For example, two "get=" lines give the second one. It returns null
     * when none has been logged yet, which the waits below rely on.
     */
    private static String lastLog(String start) {
        return ShadowLog.getLogsForTag("DropoffsMapsActivity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(start)).reduce((first, last) -> last).orElse(null);
    }

    /** Touches the map, taps the button shown, returns the request sent. */
    private String redoSearch() {
        View button = activity.findViewById(R.id.map_redo_search_here_btn), here = activity.findViewById(R.id.map_here);
        // A single ACTION_DOWN at (5,5) on the fragment's container counts as the user touching
        // the map, and the two asserts check that this showed both views.
        fragment().container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, here.getVisibility());
        button.performClick();
        // The log is read right after the click with no idling, so the "get=" line has to be
        // written when the click happens.
        return lastLog("get=");
    }

    private List<String> listMenuItemRows() {
        shadowOf(activity).clickMenuItem(R.id.action_list);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DropoffsListActivity.class.getName(), intent.getComponent().getClassName());
        // Rows are read right after setup with no wait, so they show what the list gets from the
        // started intent at once.
        return TestSupport.rows(Robolectric.buildActivity(DropoffsListActivity.class, intent).setup().get(), R.id.dropoffs_view);
    }

    @Test
    public void mapFromListShowsNumberedMarkersWhoseInfoWindowOpensDetails() throws Exception {
        openFromList();
        assertEquals(List.of(EAST, HARBOUR), titles());
        LatLng centre = map.getCameraPosition().target;
        // The starting camera target is compared to within 1e-9 degrees.
        assertEquals(49.2835, centre.latitude, 1e-9);
        assertEquals(-123.107, centre.longitude, 1e-9);

        // The second marker is Harbour. Its info window view is put into the R.id.map container,
        // where rows reads its title, address and phone joined by " | ".
        map.getMarkers().get(1).showInfoWindow();
        assertEquals(List.of(HARBOUR + " | 250 Harbour Rd | 555-0102"), TestSupport.rows(activity, R.id.map));
        ((View) activity.findViewById(R.id.map_marker_title).getParent()).performClick();
        // The click goes to the title's parent, the whole window view, and must start the details
        // screen with that marker's dropoff as a parcel.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DropoffDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(HARBOUR, details.<Dropoff>getParcelableExtra("dropoff").company);
    }

    @Test
    public void redoSearchRequestsAtMapCentreAndShowsNewMarkers() throws Exception {
        openFromList();
        // The user pans onto Harbour.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds.Builder().include(new LatLng(49.289, -123.115)).build(), 480, 800, 0));
        // A bounds holding one point has that point as its centre, so the redo request is sent at
        // exactly those coordinates.
        assertTrue(redoSearch().endsWith("&lat=49.289&lng=-123.115"));
        // The old markers are removed as soon as the button is clicked, before any answer arrives.
        assertEquals(0, map.getMarkers().size());
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(List.of(HARBOUR, EAST), titles());
    }

    @Test
    public void openedWithoutDropoffsRequestsAtFixElseAtZero() throws Exception {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // With no dropoffs in the intent, the screen must search at this last known GPS fix.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.fix(49.289, -123.115, 0));
        Intent intent = listIntent().setClass(app, DropoffsMapsActivity.class);
        open(intent);
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertTrue(lastLog("get=").endsWith("&lat=49.289&lng=-123.115"));
        assertEquals(List.of(HARBOUR, EAST), titles());

        // Calling setUp again clears the fix the location finder cached from the first open, so
        // the null location set below takes effect.
        setUp();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        open(intent.putParcelableArrayListExtra("dropoffs", new ArrayList<Dropoff>()));
        TestSupport.waitFor(() -> map.getMarkers().size() == 2);
        assertTrue(lastLog("get=").endsWith("&lat=0.0&lng=0.0"));
    }

    @Test
    public void fixBeforeMapIsReadyIsSearchedOnceItIs() throws Exception {
        // create() alone means the map is not set up yet when the fix arrives, so the activity has
        // to keep the fix and search once the map is ready.
        activity = Robolectric.buildActivity(DropoffsMapsActivity.class, listIntent().setClass(app, DropoffsMapsActivity.class)).create().get();
        activity.onLocationReady(TestSupport.fix(49.289, -123.115, 0));
        fragment().getMapAsync(m -> map = m);
        // The map field is filled by the callback, so the null check guards the polling until
        // then.
        TestSupport.waitFor(() -> map != null && map.getMarkers().size() == 2);
        assertTrue(lastLog("get=").endsWith("&lat=49.289&lng=-123.115"));
    }

    @Test
    public void emptyOrFailedAnswerKeepsDropoffsForListMenuItem() throws Exception {
        openFromList();
        List<String> shown = List.of("1. " + EAST + " | Eastside", "2. " + HARBOUR + " | Multiple Locations");
        assertEquals(shown, listMenuItemRows());

        // This clears the shared server so its port is free, and the next test's setUp starts a
        // new one.
        TestSupport.stopBackend();
        BackendServer nothing = new BackendServer(BackendServer.PORT,
                Files.writeString(Files.createTempFile("none", ".json"), "{\"dropoffs\": []}").toString());
        nothing.start();
        try {
            redoSearch();
            TestSupport.waitFor(() -> lastLog("Got dropoffs:[]") != null);
        } finally {
            // The stop sits in a finally block so the port is released even if the wait times out.
            nothing.stop();
        }
        // An empty answer must not replace the dropoffs the list menu item hands on.
        assertEquals(shown, listMenuItemRows());

        // No server listens on the port now, so this search fails and the screen has to show the
        // network error toast.
        redoSearch();
        TestSupport.waitFor(() -> app.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
    }
}
