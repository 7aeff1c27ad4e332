package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.TicketDetailFragment;

/**
 * Hosts TicketDetailFragment and copies the ticket fields from the intent extras into its
 * arguments.
 */
public class TicketDetailActivity extends AppCompatActivity {

    private static final String TAG = TicketDetailActivity.class.getCanonicalName();
    boolean fromPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ticket_detail_toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Customize your action bar here.

            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            // The intent must carry extras on first creation. Missing string keys pass on as null,
            // and a missing "dtEmissao" as 0.
            Bundle extras = getIntent().getExtras();
            String numero = extras.getString("numero");
            String classificacao = extras.getString("classificacao");
            String descricao = extras.getString("descricao");
            String solucao = extras.getString("solucao");
            long dtEmissao = extras.getLong("dtEmissao");

            Bundle arguments = new Bundle();
            arguments.putString("numero", numero);
            arguments.putString("classificacao", classificacao);
            arguments.putString("descricao", descricao);
            arguments.putString("solucao", solucao);
            arguments.putLong("dtEmissao", dtEmissao);

            TicketDetailFragment fragment = new TicketDetailFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ticket_detail_container, fragment)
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

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, as when opened from a notification,
        // PublicHomeActivity is started as a new task so Back does not leave the app.
        if (isTaskRoot() || fromPush) {
            Log.d(TAG, "Creating PublicHomeActivity");

            // started by a notification
            Intent publicHomeActivity = new Intent(TicketDetailActivity.this, PublicHomeActivity.class);
            publicHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(publicHomeActivity);
            finish();
        }

        super.onBackPressed();
        finish();
    }
}
