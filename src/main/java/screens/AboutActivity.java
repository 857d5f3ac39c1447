package screens;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.ellevia.recyclepedia.R;

import base.BaseActivity;

/**
 * The screen opened by a search result in the "About" category.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about_title);
        setToolbar(toolbar);
    }
}
