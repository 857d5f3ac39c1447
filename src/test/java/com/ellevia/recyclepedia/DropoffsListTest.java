/*
 * Robolectric tests for the dropoffs list screen and the details screen it opens. Each test resets
 * LocationFinder, grants fine location and starts the backend. open sets the platform's last GPS
 * location before building the list. The tests read the screen's rows and its "DropoffsFragment"
 * log: the request URLs it sends and the locations handed to refreshDataSet.
 */
package com.ellevia.recyclepedia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.ellevia.recyclepedia.TestSupport.fix;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.ellevia.recyclepedia.ui.DropoffDetailsActivity;
import com.ellevia.recyclepedia.ui.DropoffsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.mapview.LocationFinder;

/** Dropoffs near the device, their list, the fix it rests on, a dropoff's details. */
@RunWith(RobolectricTestRunner.class)
public class DropoffsListTest {
    private static final String MATERIAL = "Automotive Batteries";
    private static final String[] FINE = {ACCESS_FINE_LOCATION};
    /**
     * The logged request before lat and lng are appended, with the material's space encoded as
     * "+".
     */
    private static final String URL = "get=http://localhost:8089/dropoffs?class=Batteries&material=Automotive+Batteries";

    /**
     * Static state in LocationFinder outlives a test, so it is reset each time, and each test
     * starts with permission granted.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetLocationFinder();
        shadowOf(app()).grantPermissions(FINE);
        TestSupport.backend();
    }

    /**
     * Writes a private static field of LocationFinder by reflection to seed the location it holds
     * before a screen opens.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = LocationFinder.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowLocationManager locations() {
        return shadowOf(app().getSystemService(LocationManager.class));
    }

    /** Opens the list as a subcategory row does, the platform having this fix. */
    private static DropoffsListActivity open(String material, Location fix, boolean promo) {
        // Set before building, so the location is already known when the activity is created.
        if (fix != null) locations().setLastKnownLocation(GPS_PROVIDER, fix);
        Intent intent = new Intent(app(), DropoffsListActivity.class)
                .putExtra("category", "Batteries").putExtra("subcategory", material);
        if (promo) intent.putExtra("promo", true);
        return Robolectric.buildActivity(DropoffsListActivity.class, intent).setup().get();
    }

    private static List<String> loadedRows(Activity activity, String first) throws Exception {
        // Waits until the first row starts with the given text. This tells the loaded rows apart
        // from an earlier state of the list.
        TestSupport.waitFor(() -> String.valueOf(TestSupport.rows(activity, R.id.dropoffs_view)).startsWith("[" + first));
        return TestSupport.rows(activity, R.id.dropoffs_view);
    }

    /** The list screen's log: "get=" URLs asked, "refreshDataSet" fixes handed to it. */
    private static List<String> logged(String start) {
        // distinct drops repeated messages, so each URL or location counts once.
        return ShadowLog.getLogsForTag("DropoffsFragment").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(start)).distinct().toList();
    }

    private static void waitForEmptyView(Activity activity) throws Exception {
        TestSupport.waitFor(() -> activity.findViewById(R.id.dropoffs_empty_view).getVisibility() == View.VISIBLE);
        // When the empty view shows, the list itself must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.dropoffs_view).getVisibility());
    }

    private static int reported(String lat) {
        // Counts refreshDataSet messages whose GPS location starts with the given latitude.
        return logged("refreshDataSet called lastKnownLocation[Location[gps " + lat).size();
    }

    @Test
    public void listShowsNumberedDropoffsWithDistances() throws Exception {
        // With the device at Eastside's coordinates, Eastside is 0.0 km away and first, and
        // Harbour is 1.7 km away and second. The request carries the latitude and longitude as
        // given.
        DropoffsListActivity activity = open(MATERIAL, fix(49.278, -123.099, 0), false);
        assertEquals(MATERIAL, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(List.of("1. Eastside Return Depot | 0.0 km | Eastside",
                "2. Harbour Auto Parts | 1.7 km | Multiple Locations"), loadedRows(activity, "1. Eastside"));
        assertEquals(List.of(URL + "&lat=49.278&lng=-123.099"), logged("get="));
    }

    @Test
    public void tappingARowOpensItsDetails() throws Exception {
        DropoffsListActivity list = open(MATERIAL, fix(49.289, -123.115, 0), false);
        loadedRows(list, "1. Harbour");
        ((ViewGroup) list.findViewById(R.id.dropoffs_view)).getChildAt(1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DropoffDetailsActivity.class.getName(), next.getComponent().getClassName());

        Activity details = Robolectric.buildActivity(DropoffDetailsActivity.class, next).setup().get();
        assertEquals("Eastside Return Depot", ((Toolbar) details.findViewById(R.id.toolbar)).getTitle());
        // The distance of 1.7 km computed for the list row reaches the details screen unchanged.
        assertEquals(List.of("Eastside Return Depot | 101 Main St | 555-0101 | Eastside | 1.7 km"),
                TestSupport.rows(details, R.id.dropoff_details_container));
    }

    @Test
    public void deniedPermissionListsWithoutDistances() throws Exception {
        shadowOf(app()).denyPermissions(FINE);
        DropoffsListActivity activity = open(MATERIAL, null, false);
        // The list asks for fine location with request code 2001. The answer is passed back by
        // hand with the same code.
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2001, FINE, new int[]{PERMISSION_DENIED});
        assertEquals(List.of("1. Eastside Return Depot | Eastside", "2. Harbour Auto Parts | Multiple Locations"),
                loadedRows(activity, "1. Eastside"));
        // Without a location, the request sends lat=0.0 and lng=0.0, and the rows leave out
        // distances.
        assertEquals(URL + "&lat=0.0&lng=0.0", logged("get=").get(0));

        shadowOf(app()).grantPermissions(FINE);
        locations().setLastKnownLocation(GPS_PROVIDER, fix(49.289, -123.115, 0));
        // Granting later with a known location reloads the list. Harbour is now first, at 0.0 km.
        activity.onRequestPermissionsResult(2001, FINE, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of("1. Harbour Auto Parts | 0.0 km | Multiple Locations",
                "2. Eastside Return Depot | 1.7 km | Eastside"), loadedRows(activity, "1. Harbour"));
    }

    @Test
    public void staleFixWaitsForTheNextFreshIsReported() throws Exception {
        // Seeded with the third argument 360000, the held location is reported, then the next
        // simulated one, but not the one after.
        setStatic("lastLocation", fix(49.278, -123.099, 360000));
        open(MATERIAL, null, false);
        TestSupport.waitFor(() -> reported("49.278") > 0);
        locations().simulateLocation(fix(49.289, -123.115, 0));
        TestSupport.waitFor(() -> reported("49.289") > 0);
        locations().simulateLocation(fix(49.3, -123.2, 0));
        // An always-true wait precedes the check that the third location was not reported.
        TestSupport.waitFor(() -> true);
        assertEquals(0, reported("49.300"));

        // Clears the log so the counts below see only the second screen.
        ShadowLog.clear();
        setStatic("lastLocation", fix(49.278, -123.099, 240000));
        open(MATERIAL, null, false);
        // Seeded with 240000, the held location is reported once, already during setup, and a
        // later location is not reported.
        assertEquals(1, reported("49.278"));
        locations().simulateLocation(fix(49.289, -123.115, 0));
        TestSupport.waitFor(() -> true);
        assertEquals(0, reported("49.289"));
    }

    @Test
    public void emptyAnswerAndFailedRequestShowTheEmptyView() throws Exception {
        // "Button Cells" gets an empty answer, which shows the empty view without any toast.
        waitForEmptyView(open("Button Cells", fix(49.278, -123.099, 0), false));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the backend down, the failed request shows the empty view and also the network
        // error toast.
        TestSupport.stopBackend();
        try {
            waitForEmptyView(open(MATERIAL, fix(49.278, -123.099, 0), false));
            assertEquals(app().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarts the backend for the remaining tests even if the assertions fail.
            TestSupport.backend();
        }
    }

    @Test
    public void promoScreenAddsPromoToTheRequest() throws Exception {
        loadedRows(open(MATERIAL, fix(49.278, -123.099, 0), true), "1. Eastside");
        // The promo extra appends promo=true after the location parameters.
        assertEquals(List.of(URL + "&lat=49.278&lng=-123.099&promo=true"), logged("get="));
    }
}
