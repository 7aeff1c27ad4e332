package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.NotificationDetailFragment;

/**
 * Hosts NotificationDetailFragment and builds its arguments from the extras of the launching
 * intent: the notice list, the push router and the system notification of a push.
 */
public class NotificationDetailActivity extends AppCompatActivity {

    private static final String TAG = NotificationDetailActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment fills the header views of this layout
        setContentView(R.layout.activity_notification_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.notification_detail_toolbar);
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

            Bundle inputBundle = getIntent().getExtras();

            int id = inputBundle.getInt("id");
            String content = inputBundle.getString("content");

            Bundle arguments = new Bundle();
            arguments.putInt("id", id);
            arguments.putString("content", content);

            // Forwarded only when true, since the fragment tests whether the key is present.
            if (inputBundle.getBoolean("from_main_bottom")) {
                arguments.putBoolean("from_main_bottom", true);
            }

            NotificationDetailFragment fragment = new NotificationDetailFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.notification_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Notifications reached by swiping are on the back stack, so Back returns to the one the
        // user swiped away from before it leaves the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // With no activity beneath this one, or when opened from a push, HomeActivity is started
        // in a fresh cleared task; it opens on the notice board.
        if (isTaskRoot() || getIntent().getBooleanExtra("from_push_router", false)) {
            Log.d(TAG, "Creating HomeActivity - Notification Menu");
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
