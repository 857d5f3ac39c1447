/*
 * Shows the materials of one recycling category in a SubCategoriesFragment and opens the dropoff
 * list for whichever material the fragment reports as selected. onCreate reads the category and
 * its material names from the intent, titles the toolbar with the category, and adds the fragment
 * only when the container lacks one. The fragment then calls back through onSubCategorySelected.
 */
package com.ellevia.recyclepedia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.ellevia.recyclepedia.R;

import base.BaseActivity;
import util.AboutDialog;
import util.AppLogger;

public class SubCategoriesActivity extends BaseActivity implements SubCategoriesFragment.SubCategoriesFragmentListener {
    private static final String LOG_TAG = AppLogger.makeLogTag(SubCategoriesActivity.class);

    private SubCategoriesFragment subCategoriesFragment;
    private String category;
    private String[] subcategories;

    @Override
    public void onSubCategorySelected(String category, String subCategory) {
        // Only the category and material are sent, so the list screen gets no dropoffs extra to
        // start from.
        Intent intent = new Intent(this, DropoffsListActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("subcategory", subCategory);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_categories);

        category = getIntent().getStringExtra("category");
        subcategories = getIntent().getStringArrayExtra("subcategories");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(category);
        setSupportActionBar(toolbar);

        FragmentManager manager = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment into this container, so
        // looking it up first keeps a second copy from being added.
        subCategoriesFragment = (SubCategoriesFragment) manager.findFragmentById(R.id.sub_categories_container);

        if (subCategoriesFragment == null) {
            subCategoriesFragment = SubCategoriesFragment.newInstance(category, subcategories);
            // Gives the fragment the activity's whole intent extras as its arguments, replacing
            // any bundle newInstance may have set.
            subCategoriesFragment.setArguments(getIntent().getExtras());
            manager.beginTransaction().add(R.id.sub_categories_container, subCategoriesFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_about) {
            AboutDialog.show(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores a reference to the fragment in the state bundle under the key "mListFragment".
        if (subCategoriesFragment != null)
            getSupportFragmentManager().putFragment(savedInstanceState, "mListFragment", subCategoriesFragment);
    }
}
