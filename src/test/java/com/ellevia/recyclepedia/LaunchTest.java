/*
 * Robolectric tests of the app's start. launch opens the screen that the launcher starts, as the
 * app does. One test reads the category rows the backend serves; the other starts with the backend
 * down and checks that tapping the empty area loads the rows once the backend is back.
 */
package com.ellevia.recyclepedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ellevia.recyclepedia.ui.CategoriesActivity;
import com.ellevia.recyclepedia.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The app's start: the launcher opens the categories screen, whose rows come from the backend. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static CategoriesActivity launch() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails early if the launcher starts any screen other than the categories screen.
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CategoriesActivity.class, next).setup().get();
    }

    @Test
    public void launcherShowsCategoryRowsFromBackend() throws Exception {
        TestSupport.backend();
        CategoriesActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.categories_view);
        // The rows load asynchronously, so the test waits before reading them.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);

        List<String> rows = TestSupport.rows(activity, R.id.categories_view);
        // Prints the rows to the test output for inspection.
        System.out.println("First screen, category rows: " + rows);
        assertEquals(Arrays.asList("Batteries", "Oils", "Electronics", "Paint", "Plastics", "Lights", "About"), rows);
    }

    @Test
    public void backendDownShowsErrorThenTapReloads() throws Exception {
        // Stopped before launch so that the very first load fails.
        TestSupport.stopBackend();
        CategoriesActivity activity = launch();
        View empty = activity.findViewById(R.id.categories_empty_view);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());

        TestSupport.backend();
        ((View) empty.getParent()).performClick();
        RecyclerView list = activity.findViewById(R.id.categories_view);
        // The retry must both show the list and fill all seven rows before the empty view is
        // checked.
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, empty.getVisibility());
    }
}
