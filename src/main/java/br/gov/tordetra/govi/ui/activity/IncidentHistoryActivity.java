package br.gov.tordetra.govi.ui.activity;

import android.support.v4.app.Fragment;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.IncidentHistoryFragment;

/**
 * Hosts IncidentHistoryFragment. The fragment reads the "ticketId" extra from this activity's
 * intent itself.
 */
public class IncidentHistoryActivity extends FragmentHostActivity {

    public IncidentHistoryActivity() {
        super(R.layout.activity_incident_history, R.id.incident_history_toolbar, R.id.incident_history_container);
    }

    @Override
    protected Fragment newFragment() {
        return new IncidentHistoryFragment();
    }
}
