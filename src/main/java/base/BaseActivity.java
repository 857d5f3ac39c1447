package base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of every screen: an AppCompatActivity whose toolbar serves as the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
