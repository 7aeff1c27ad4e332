package br.gov.tordetra.govi.ui.activity;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * A screen that hosts one fragment under its toolbar: the layout, the toolbar and the fragment's
 * container are given by the subclass.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {
    private final int layout;
    private final int toolbar;
    private final int container;

    protected FragmentHostActivity(@LayoutRes int layout, @IdRes int toolbar, @IdRes int container) {
        this.layout = layout;
        this.toolbar = toolbar;
        this.container = container;
    }

    /** The hosted fragment, with its arguments. */
    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the fragment is added, since the fragment fills views of this layout.
        setContentView(layout);

        setSupportActionBar((Toolbar) findViewById(toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // show home icon
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // hide title
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Only on first creation; after a recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container, newFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
