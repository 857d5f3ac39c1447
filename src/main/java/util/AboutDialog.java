/*
 * Shows a single-button alert with the About title and message over the given activity.
 */
package util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.ellevia.recyclepedia.R;

/**
 * The dialog behind every screen's About menu item.
 */
public final class AboutDialog {

    private AboutDialog() {
    }

    public static void show(Activity activity) {
        // Passing null as the OK listener means tapping OK only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_title)
                .setMessage(R.string.about_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
