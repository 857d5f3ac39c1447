/*
 * Robolectric tests for the category screen, with the backend serving its data. launch starts the
 * app as the launcher does, then waits for the categories and, when asked, for the search data.
 * The helpers open a started intent as its screen, tap a named row, and type a query. The tests
 * check browsing into subcategories, searching materials and synonyms, the About item, and the
 * icon lookup. The last test checks how the screen behaves when synonym data cannot be loaded.
 */
package com.ellevia.recyclepedia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ellevia.recyclepedia.ui.*;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.model.Dropoff;
import backend.BackendServer;
import screens.AboutActivity;

/** Browsing categories, searching with synonyms, and the About menu item. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSearchTest {
    /**
     * The categories list. Search results are shown in this same RecyclerView.
     */
    private static final int LIST = R.id.categories_view;

    /**
     * The boolean synonyms makes launch also wait until the adapter reports searchable categories.
     * Without that wait, a search could run before the search data arrives.
     */
    private static CategoriesActivity launch(boolean synonyms) throws Exception {
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        CategoriesActivity activity = open(shadowOf(splash).getNextStartedActivity(), CategoriesActivity.class);
        CategoriesAdapter adapter = (CategoriesAdapter) ((RecyclerView) activity.findViewById(LIST)).getAdapter();
        // 7 is the number of category rows the backend data yields; LaunchTest lists them.
        TestSupport.waitFor(() -> adapter.getItemCount() == 7 && (!synonyms || adapter.getSearchableCategoryCount() > 0));
        return activity;
    }

    /**
     * Asserts the intent targets the expected screen before building it. A wrong target therefore
     * fails with both class names rather than with a later error.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the view with the given id in the row showing the name; returns the started intent. */
    private static Intent click(Activity activity, int list, String name, int id) {
        ((RecyclerView) activity.findViewById(list)).getChildAt(TestSupport.rows(activity, list).indexOf(name))
                .findViewById(id).performClick();
        // Returns the intent the click started. If the name is missing, indexOf gives -1,
        // getChildAt returns null, and the click throws instead of returning.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * setQuery with submit false changes the query text without submitting it. The wait then needs
     * the rows to match the expected list exactly, including their order.
     */
    private static void search(CategoriesActivity activity, String text, String... rows) throws Exception {
        ((SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search)
                .getActionView()).setQuery(text, false);
        // The expected rows are given in the order the adapter must show them.
        TestSupport.waitFor(() -> TestSupport.rows(activity, LIST).equals(asList(rows)));
    }

    /**
     * Checks that a row opened the dropoffs list for the right category and subcategory extras.
     */
    private static void assertDropoffs(Intent intent, String category, String subcategory) {
        assertEquals(DropoffsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(category, intent.getStringExtra("category"));
        assertEquals(subcategory, intent.getStringExtra("subcategory"));
    }

    /**
     * Tapping a category's name or its icon opens its subcategories, with the category as the
     * toolbar title. A subcategory row then opens the dropoffs of that subcategory.
     */
    @Test
    public void browseCategoryThenSubcategoryOpensDropoffs() throws Exception {
        TestSupport.backend();
        var activity = launch(false);
        var sub = open(click(activity, LIST, "Oils", R.id.category_name), SubCategoriesActivity.class);
        assertEquals("Oils", ((Toolbar) sub.findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList("Motor Oil", "Oil Filter", "P2 Oil Container", "Antifreeze"),
                TestSupport.rows(sub, R.id.sub_categories_view));
        assertDropoffs(click(sub, R.id.sub_categories_view, "Oil Filter", R.id.subcategory_name), "Oils", "Oil Filter");

        sub = open(click(activity, LIST, "Lights", R.id.category_icon), SubCategoriesActivity.class);
        assertEquals(asList("Fluorescent Tubes", "LED Bulbs"), TestSupport.rows(sub, R.id.sub_categories_view));
    }

    /**
     * The "oil" results mix materials with other search names, in alphabetical order. "Used Oil"
     * opens the dropoffs of "Motor Oil", so a synonym row leads to its material. "Contact Us"
     * opens AboutActivity instead of a dropoffs list.
     */
    @Test
    public void searchResultsOpenDropoffsOfTheirMaterialOrAbout() throws Exception {
        TestSupport.backend();
        var activity = launch(true);
        search(activity, "oil", "Engine Oil", "Motor Oil", "Oil Filter", "P2 Oil Container", "Used Oil");
        assertDropoffs(click(activity, LIST, "Used Oil", R.id.category_name), "Oils", "Motor Oil");
        assertDropoffs(click(activity, LIST, "Oil Filter", R.id.category_name), "Oils", "Oil Filter");

        search(activity, "contact", "Contact Us");
        open(click(activity, LIST, "Contact Us", R.id.category_name), AboutActivity.class);
    }

    /**
     * "BAT" matches lowercase names, so the filter ignores case. "AA Batteries" opens "Household
     * Batteries", so a synonym row leads to its material.
     */
    @Test
    public void filterIgnoresCaseSortsBothListsAndEmptyQueryRestoresCategories() throws Exception {
        TestSupport.backend();
        var activity = launch(true);
        search(activity, "BAT", "AA Batteries", "Alkaline Batteries", "Automotive Batteries",
                "Cell Phone Batteries", "Household Batteries");
        assertDropoffs(click(activity, LIST, "AA Batteries", R.id.category_icon), "Batteries", "Household Batteries");

        // An empty query brings back the seven categories in their original order, not sorted, and
        // a category row again opens subcategories.
        search(activity, "", "Batteries", "Oils", "Electronics", "Paint", "Plastics", "Lights", "About");
        assertEquals(SubCategoriesActivity.class.getName(),
                click(activity, LIST, "Paint", R.id.category_name).getComponent().getClassName());
    }

    /**
     * Reaches five screens: the categories, subcategory and dropoffs list screens by taps, the map
     * through the list's map item, and the details screen built directly with a Dropoff extra.
     */
    @Test
    public void aboutMenuItemShowsAboutDialogOnEveryScreen() throws Exception {
        TestSupport.backend();
        var categories = launch(false);
        var sub = open(click(categories, LIST, "Paint", R.id.category_name), SubCategoriesActivity.class);
        var list = open(click(sub, R.id.sub_categories_view, "Latex Paint", R.id.subcategory_name), DropoffsListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_map);
        var map = open(shadowOf(list).getNextStartedActivity(), DropoffsMapsActivity.class);
        Dropoff dropoff = new Dropoff();
        dropoff.company = "Depot";
        Activity details = Robolectric.buildActivity(DropoffDetailsActivity.class,
                new Intent().putExtra("dropoff", dropoff)).setup().get();

        Dialog previous = null;
        // For each screen, the About item must produce a dialog that differs from the previous one
        // and shows about_message. This proves each click opened its own dialog rather than the
        // earlier one being found again.
        for (Activity screen : new Activity[]{categories, sub, list, map, details}) {
            shadowOf(screen).clickMenuItem(R.id.menu_about);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // screen.toString() names the failing screen in the assertion message.
            assertNotSame(screen.toString(), previous, dialog);
            assertEquals(screen.getString(R.string.about_message),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            previous = dialog;
        }
    }

    /**
     * The icon lookup ignores case and matches part of a name: "household BATTERIES" gets the
     * batteries icon. Both "Antifreeze" and "Flammable Liquids" map to the flammable-liquids icon,
     * and a name with no match, such as "About", gets the default.
     */
    @Test
    public void iconForCategoryMatchesNamesAndFallsBackToDefault() {
        assertEquals(R.drawable.ic_batteries, CategoriesAdapter.iconForCategory("household BATTERIES"));
        assertEquals(R.drawable.ic_flammableliquids, CategoriesAdapter.iconForCategory("Antifreeze"));
        assertEquals(R.drawable.ic_flammableliquids, CategoriesAdapter.iconForCategory("Flammable Liquids"));
        assertEquals(R.drawable.ic_default, CategoriesAdapter.iconForCategory("About"));
    }

    /**
     * Copies the backend data, replaces the synonyms entry with a plain string, and removes the
     * items of the seventh material.
     */
    @Test
    public void synonymLoadFailureToastsKeepsCategoriesAndSearchesMaterials() throws Exception {
        var data = JsonParser.parseString(Files.readString(Paths.get(BackendServer.DATA))).getAsJsonObject();
        data.addProperty("synonyms", "unavailable");
        data.getAsJsonArray("materials").get(6).getAsJsonObject().remove("items");
        var file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        // Restarts the backend on the same port, serving the changed temporary file.
        TestSupport.stopBackend();
        var backend = new BackendServer(BackendServer.PORT, file.getPath());
        backend.start();
        try {
            ShadowToast.reset();
            // launch(false) is used because the search data never finishes loading here.
            var activity = launch(false);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The synonym load fails with the network error toast, but the categories stay visible
            // and the empty view stays hidden.
            assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(LIST).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.categories_empty_view).getVisibility());
            // Only material rows match "oil" now, since "Engine Oil" and "Used Oil" came from the
            // synonym data.
            search(activity, "oil", "Motor Oil", "Oil Filter", "P2 Oil Container");
        } finally {
            // Stops this test's server so that later tests can start their own on the same port.
            backend.stop();
        }
    }
}
