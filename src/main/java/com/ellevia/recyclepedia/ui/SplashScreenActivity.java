package com.ellevia.recyclepedia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Opens CategoriesActivity with this intent's extras, so a reminder's category and
 * subcategory reach its dropoffs.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
