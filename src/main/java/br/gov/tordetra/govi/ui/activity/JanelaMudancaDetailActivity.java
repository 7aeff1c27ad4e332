/*
 * Shows a JanelaMudancaDetailFragment in its container below a toolbar used as the action bar,
 * with an up arrow and no title. On a fresh start, onCreate passes id, descricao and intervalo
 * from the launching intent into the fragment's arguments and substitutes 0 or an empty string for
 * any key that is missing. Back, from the key or from the toolbar's home button, pops one fragment
 * back-stack entry at a time and empties the janelaMudancaTicketId label as it does so. With an
 * empty back stack it leaves the activity, first reopening HomeActivity in a new task when this
 * activity is the task root.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.JanelaMudancaDetailFragment;

public class JanelaMudancaDetailActivity extends AppCompatActivity {

    private static final String TAG = JanelaMudancaDetailActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do all janela de mudança detail layout
        setContentView(R.layout.activity_janela_mudanca_detail);

        //Toolbar will now take on default actionBar characteristics
        Toolbar toolbar = (Toolbar) findViewById(R.id.janela_mudanca_detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // show home icon
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // hide title
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Skipped on recreation because the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {

            // Create the detail fragment using the arguments sent from the previous activity.
            Bundle inputBundle = getIntent().getExtras();

            // Defaults apply when the sender left a key out (id 0, empty strings for the two
            // texts), so the fragment always receives all three arguments.
            int id = 0;
            if(inputBundle.containsKey("id")) {
                id = inputBundle.getInt("id");
            }
            String descricao = "";
            if(inputBundle.containsKey("descricao")) {
                descricao = inputBundle.getString("descricao");
            }
            String intervalo = "";
            if(inputBundle.containsKey("intervalo")) {
                intervalo = inputBundle.getString("intervalo");
            }

            Bundle arguments = new Bundle();
            arguments.putInt("id", id);
            arguments.putString("descricao", descricao);
            arguments.putString("intervalo", intervalo);

            JanelaMudancaDetailFragment fragment = new JanelaMudancaDetailFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainerMudanca, fragment)
                    .commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow goes through the same back-stack logic as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // As task root, back would otherwise close the app, so HomeActivity is started in a
        // cleared new task with an empty extras bundle. The back-stack check below still runs
        // afterwards.
        if (isTaskRoot()) {
            Log.d(TAG, "Creating HomeActivity - Janela Mudanca Menu");
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }

        // With nothing on the back stack, back closes this screen. Otherwise the last fragment
        // transaction is reverted and the ticket id label emptied. For example, with one entry the
        // first back returns to the previous fragment and the second one leaves.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            finish();
        } else {
            TextView textView = (TextView) findViewById(R.id.janelaMudancaTicketId);
            textView.setText("");
            getSupportFragmentManager().popBackStack();
        }
    }
}
