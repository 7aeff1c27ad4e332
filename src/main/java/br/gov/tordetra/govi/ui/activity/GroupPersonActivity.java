package br.gov.tordetra.govi.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.GroupPersonFragment;

/**
 * Hosts GroupPersonFragment. The fragment reads the "nome" extra (group name) from this activity's
 * intent itself.
 */
public class GroupPersonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the fragment is added, since the fragment fills views of this layout.
        setContentView(R.layout.activity_group_person);

        Toolbar toolbar = (Toolbar) findViewById(R.id.group_person_toolbar);
        setSupportActionBar(toolbar);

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
                    .add(R.id.group_person_container, new GroupPersonFragment())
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
