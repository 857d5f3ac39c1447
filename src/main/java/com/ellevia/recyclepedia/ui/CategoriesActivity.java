/*
 * Hosts the categories screen and serves as the listener that CategoriesFragment calls to open a
 * subcategory list, a dropoff list or the About screen. On a fresh launch it also acts on launch
 * extras. A promo notification's four gcm extras raise a confirm dialog, while plain category and
 * subcategory extras open DropoffsListActivity at once. After adding the fragment it checks Google
 * Play services and, if they are available, starts RegistrationIntentService. It then initialises
 * analytics, and each onStart starts an analytics session.
 */
package com.ellevia.recyclepedia.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ellevia.recyclepedia.R;
import com.ellevia.recyclepedia.service.RegistrationIntentService;

import analytics.Analytics;
import base.BaseActivity;
import screens.AboutActivity;
import util.AppLogger;

public class CategoriesActivity extends BaseActivity implements CategoriesFragment.CategoriesFragmentListener {

    private static final String TAG = AppLogger.makeLogTag(CategoriesActivity.class);
    private Toolbar toolbar;

    /**
     * Returns true only on SUCCESS. A problem the user can fix shows the Play services error
     * dialog with request code 9000 and keeps the activity open; any other problem finishes the
     * activity. Both failure cases skip GCM registration in onCreate.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        final int googlePlayServicesAvailable = instance.isGooglePlayServicesAvailable(this);

        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(googlePlayServicesAvailable)) {
                Dialog errorDialog = instance.getErrorDialog(this, googlePlayServicesAvailable, 9000 /*PLAY_SERVICES_RESOLUTION_REQUEST*/);
                errorDialog.show();
            } else {
                AppLogger.info(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void showDropoffs(String category, String subCategory) {
        final Intent intent;

        // The About entry is recognised by its category label and needs no extras. Every other
        // choice passes category and subcategory to the dropoff list.
        if(category.equals("About")) {
            intent = new Intent(this, AboutActivity.class);
        } else {
            intent = new Intent(this, DropoffsListActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("subcategory", subCategory);
        }

        startActivity(intent);
    }

    @Override
    public void showSubCategories(String category, String[] subcategories) {
        Intent intent = new Intent(this, SubCategoriesActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("subcategories", subcategories);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        // These keys match the extras RecyclepediaGcmListenerService puts on its notification
        // intent.
        final String category = getIntent().getStringExtra("com.ellevia.recyclepedia.ui.gcm.category");
        final String subCategory = getIntent().getStringExtra("com.ellevia.recyclepedia.ui.gcm.subcategory");
        String promoTitle = getIntent().getStringExtra("com.ellevia.recyclepedia.ui.gcm.app_message_title");
        String promoMsg = getIntent().getStringExtra("com.ellevia.recyclepedia.ui.gcm.app_message");
        String directDropoffCategory = getIntent().getStringExtra("category");
        String directDropoffSubcategory = getIntent().getStringExtra("subcategory");

        // The promo dialog needs all four GCM extras to be non-empty. Cancel only dismisses it;
        // Okay opens the dropoffs with "promo" set to true. Neither it nor the direct dropoffs
        // come again when the activity is recreated.
        if(savedInstanceState == null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(subCategory) && !TextUtils.isEmpty(promoTitle) && !TextUtils.isEmpty(promoMsg)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(promoTitle);
            dialogBuilder.setMessage(promoMsg);
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(CategoriesActivity.this, DropoffsListActivity.class);
                    intent.putExtra("category", category);
                    intent.putExtra("subcategory", subCategory);
                    intent.putExtra("promo", true);
                    startActivity(intent);
                }
            });

            dialogBuilder.create().show();
        }
        else if(savedInstanceState == null && !TextUtils.isEmpty(directDropoffCategory) && !TextUtils.isEmpty(directDropoffSubcategory)) {
            Intent intent = new Intent(this, DropoffsListActivity.class);
            intent.putExtra("category", directDropoffCategory);
            intent.putExtra("subcategory", directDropoffSubcategory);
            startActivity(intent);
        }

        toolbar = findViewById(R.id.toolbar);

        setToolbar(toolbar);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Only on first creation. After recreation the fragment manager restores the existing
        // CategoriesFragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            final Fragment fragment = new CategoriesFragment();
            // The fragment receives all the launch extras, including any gcm or direct dropoff
            // keys.
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.nav_holder, fragment);
            fragmentTransaction.commit();
        }

        // Runs on every onCreate, recreations included. If checkPlayServices finishes the
        // activity, the rest of onCreate still runs.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }


        Analytics.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on each onStart, including when the user returns from the activities opened here.
        Analytics.startSession(this);
    }

}
