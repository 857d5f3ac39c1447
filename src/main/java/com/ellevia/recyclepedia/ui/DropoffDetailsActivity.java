/*
 * Shows one dropoff passed in the launch intent as the Parcelable extra "dropoff". Its company
 * becomes the toolbar title, and a DropoffDetailsFragment fills the container. It supplies a
 * StringCache through the CacheProvider interface and offers an About menu entry; location updates
 * are accepted and ignored.
 */
package com.ellevia.recyclepedia.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ellevia.recyclepedia.R;

import base.BaseActivity;
import app.mapview.LocationFinder;
import app.mapview.StringCache;
import app.model.Dropoff;
import screens.DropoffDetailsFragment;
import util.AboutDialog;

public class DropoffDetailsActivity extends BaseActivity implements StringCache.CacheProvider, LocationFinder.LocationReadyCallback {

    private Toolbar toolbar;

    private Dropoff dropoff;
    private StringCache stringCache;
    private DropoffDetailsFragment detailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropoff_details);

        //noinspection ConstantConditions
        dropoff = getIntent().getParcelableExtra("dropoff");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up first and built only when absent.
        detailsFragment = (DropoffDetailsFragment)
                fragmentManager.findFragmentById(R.id.dropoff_details_container);

        // A new cache is created on every onCreate, recreations included, and getCache returns
        // this instance.
        stringCache = new StringCache(this, R.drawable.image_empty);

        toolbar = findViewById(R.id.toolbar);
        // The "dropoff" extra must be present, because its company field is read without a null
        // check.
        toolbar.setTitle(dropoff.company);
        setToolbar(toolbar);

        if (detailsFragment == null) {
            detailsFragment = DropoffDetailsFragment.newInstance(dropoff);
            // setArguments gives the fragment all the intent extras, which carry the same
            // "dropoff".
            detailsFragment.setArguments(getIntent().getExtras());

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.dropoff_details_container, detailsFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public StringCache getCache() {
        return this.stringCache;
    }

    @Override
    public void onLocationReady(Location location) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_about:
                AboutDialog.show(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
