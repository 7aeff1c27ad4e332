/*
 * Hosts an IncidentDetailFragment below a toolbar that acts as the action bar, showing an up arrow
 * and no title. On a fresh start, onCreate copies the ticket id, the content and an optional
 * bottom-navigation flag from the launching intent into the fragment's arguments; after a
 * recreation the fragment manager restores the fragment instead. The push-origin flag read there
 * is kept in fromPush and decides in onBackPressed whether back first reopens HomeActivity as a
 * new task. The toolbar's home button goes through the same back handling.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.IncidentDetailFragment;

public class IncidentDetailActivity extends AppCompatActivity {

    private static final String TAG = IncidentDetailActivity.class.getCanonicalName();

    /**
     * Set only on a fresh start (savedInstanceState null) when the intent carried from_push_router
     * as true, so a recreated activity keeps the default false.
     */
    boolean fromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do all incident detail layout
        setContentView(R.layout.activity_incident_detail);

        //Toolbar will now take on default actionBar characteristics
        Toolbar toolbar = (Toolbar) findViewById(R.id.incident_detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // show home icon
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // hide title
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Runs only on first creation, because on recreation the fragment manager has already
        // re-added the fragment and adding it again would stack a second copy.
        if (savedInstanceState == null) {

            // Create the detail fragment using the arguments sent from the previous activity.
            Bundle inputBundle = getIntent().getExtras();

            // Using get(...).toString() accepts the ticket id whatever type the sender stored it
            // as, so the fragment always receives it as a String.
            String ticketId = inputBundle.get("ticketId").toString();
            String content = inputBundle.getString("content");
            // getBoolean returns false when the key is absent, so only an explicit true marks the
            // push origin.
            if (inputBundle.getBoolean("from_push_router")) {
                fromPush = true;
            }

            Bundle arguments = new Bundle();
            arguments.putString("ticketId", ticketId);
            arguments.putString("content", content);

            // Forwarded only when true, so in the other case the fragment sees the key absent
            // rather than set to false.
            if (inputBundle.getBoolean("from_main_bottom")) {
                arguments.putBoolean("from_main_bottom", true);
            }

            IncidentDetailFragment fragment = new IncidentDetailFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.incident_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and is handled exactly like the back
        // key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in the task, or it was opened from a push, back first
        // starts HomeActivity in a fresh task (CLEAR_TASK removes the current one) with
        // from_incident_detail set, so the user lands on home instead of leaving the app. The
        // normal back handling and finish below still run in every case.
        if (isTaskRoot() || fromPush) {
            Log.d(TAG, "Creating HomeActivity - Incident Menu");
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_incident_detail", true);
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
        finish();
    }
}
