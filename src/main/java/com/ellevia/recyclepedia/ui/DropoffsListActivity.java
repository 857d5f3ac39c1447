/*
 * Lists the dropoffs for one category and subcategory taken from the launch extras. It hosts a
 * DropoffsFragment, opens DropoffDetailsActivity for a selected dropoff, and passes the fragment's
 * latest list to the map screen. A ready location or a permission result refreshes the fragment
 * against the last known location. For four listed subcategories, when notifications are enabled
 * and no reminder is active, it offers to schedule a reminder six months ahead and to post it,
 * with the location, to a server endpoint.
 */
package com.ellevia.recyclepedia.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.ellevia.recyclepedia.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import app.mapview.LocationFinder;
import app.model.Dropoff;
import network.VolleySingleton;
import app.reminder.ReminderScheduler;
import util.AboutDialog;
import util.AppLogger;

public class DropoffsListActivity extends BaseActivity implements LocationFinder.LocationReadyCallback, DropoffsFragment.DropoffsFragmentListener {

    private static final String TAG = AppLogger.makeLogTag(DropoffsListActivity.class);

    private Toolbar toolbar;

    private String category;
    private String subcategory;
    private DropoffsFragment listFragment;
    /**
     * Starts as the "dropoffs" extra, which may be null, and is replaced on each
     * onDropoffsUpdated. This is the list the map action forwards.
     */
    private ArrayList<Dropoff> dropoffs;

    /**
     * Exact, case-sensitive subcategory names for which the reminder prompt is offered.
     */
    private final ArrayList<String> reminderItems = new ArrayList<String>() {
        { add("Motor Oil"); add("Oil Filter"); add("P2 Oil Container"); add("Antifreeze"); }
    };

    /**
     * Builds a JSON body of class, material, lat and lng and queues it as a POST to the
     * reminders_endpoint URL on the shared Volley queue. Nothing reads the response.
     */
    private void postReminder(String category, String material, Double lat, Double lng) {

        JSONObject reminder = new JSONObject();
        try {
            reminder.put("class", category);
            reminder.put("material", material);
            reminder.put("lat", lat);
            reminder.put("lng", lng);
        } catch (JSONException e) {}

        JsonRequest<String> jsonRequest = new JsonRequest<String>(Request.Method.POST, getString(R.string.reminders_endpoint), reminder.toString(), null, null) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return null;
            }
        };

        VolleySingleton
                .getInstance(this)
                .addToRequestQueue(jsonRequest);
    }

    @Override
    public void onLocationReady(Location location) {
        // Relies on listFragment, which onCreate always sets.
        listFragment.refreshDataSet(DropoffsListActivity.this, location);
    }

    @Override
    public void onDropoffSelected(Dropoff dropoff) {

        AppLogger.info(TAG, "dropoffSelected [" + dropoff + "]");
        Intent intent = new Intent(this, DropoffDetailsActivity.class);
        intent.putExtra("dropoff", dropoff);
        startActivity(intent);
    }

    @Override
    public void onDropoffsUpdated(ArrayList<Dropoff> dropoffs) {
        // Keeps the list the fragment reported last, so the map action sends that list rather than
        // the launch extras.
        this.dropoffs = dropoffs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.info(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropoffs);


        Bundle extras = getIntent().getExtras();
        // Extras must be non-null. The same Bundle later goes to the fragment and, with
        // "alarmtime" added, to ReminderScheduler.
        category = extras.getString("category");
        subcategory = extras.getString("subcategory");
        dropoffs = extras.getParcelableArrayList("dropoffs");

        FragmentManager fragmentManager = getSupportFragmentManager();
        listFragment = (DropoffsFragment) fragmentManager.findFragmentById(R.id.dropoffs_container);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(subcategory);
        setToolbar(toolbar);

        if (listFragment == null) {
            listFragment = DropoffsFragment.newInstance(category, subcategory, dropoffs);
            listFragment.setArguments(extras);
            fragmentManager.beginTransaction().replace(R.id.dropoffs_container, listFragment).commit();
        }


        // All three conditions must hold. Unlike the launch dialogs in CategoriesActivity, this
        // check runs on every onCreate, recreations included.
        if(this.reminderItems.contains(subcategory) &&
                NotificationManagerCompat.from(this).areNotificationsEnabled() &&
                !ReminderScheduler.hasActiveReminder(this, subcategory)) {
            //Don't show alert if notifications are disabled.
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Reminder");
            alert.setMessage("Would you like to be reminded to recycle your " + subcategory + " in 6 months?");
            alert.setPositiveButton("Add Reminder", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Adds six calendar months, and Calendar clamps the day when needed: day 31,
                    // six months later in a 30-day month, becomes day 30.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.MONTH, 6);
                    long alarmTime = calendar.getTimeInMillis();
                    // The time travels in the shared extras Bundle, so the scheduler also receives
                    // category, subcategory and the other launch extras.
                    extras.putLong("alarmtime", alarmTime);
                    ReminderScheduler.scheduleReminder(DropoffsListActivity.this, extras);

                    // The fragment provider's last known fix is read only when the user confirms
                    // the reminder.
                    Location location = listFragment.locationProvider.getLastKnownLocation();
                    postReminder(category, subcategory, location.getLatitude(), location.getLongitude());

                    dialog.cancel();
                }
            });

            alert.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.setNeutralButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Open the notification settings for this app
                    Intent settingsIntent = new Intent();

                    // API 26+ uses the public EXTRA_APP_PACKAGE extra. API 21 to 25 use the same
                    // action with "app_package" and "app_uid" extras. Older releases open the app
                    // details page instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        settingsIntent.putExtra("app_package", getPackageName());
                        settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
                    } else {
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                    }

                    startActivity(settingsIntent);
                }
            });

            // Back presses and outside touches do not close the dialog, but each of its three
            // buttons dismisses it, as AlertDialog buttons do by default.
            alert.setCancelable(false);
            alert.create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        AppLogger.info(TAG, "onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.menu_dropoffs_list, menu);
        MenuItem mapItem = menu.findItem(R.id.action_map);

        // setTint exists only from API 21, so older devices keep the icon's own colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable menuMapIcon = mapItem.getIcon();
            menuMapIcon.setTint(Color.WHITE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppLogger.info(TAG, "onOptionsItemSelected called item[" + item + "]");
        switch (item.getItemId()) {
            case R.id.menu_about:
                AboutDialog.show(this);
                return true;
            case R.id.action_map:
                // REORDER_TO_FRONT brings an existing DropoffsMapsActivity forward instead of
                // stacking a new one, and the current dropoffs list is sent along.
                this.invalidateOptionsMenu();
                Intent intent = new Intent(this, DropoffsMapsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("category", category);
                intent.putExtra("subcategory", subcategory);
                intent.putParcelableArrayListExtra("dropoffs", dropoffs);
                startActivity(intent);
                break;

        }

        // The map case breaks instead of returning, so that item also reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only for request code 2001: each granted entry starts a new location request, so two
        // grants mean two requests.
        if (requestCode == 2001) {

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    listFragment.locationProvider.requestLocation();
                }
            }
        }

        // Runs for every request code and result, denials included, using the provider's last
        // known location.
        listFragment.refreshDataSet(DropoffsListActivity.this, listFragment.locationProvider.getLastKnownLocation());
    }

}
