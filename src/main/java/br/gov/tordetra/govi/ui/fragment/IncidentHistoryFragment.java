/*
 * Shows the history entries of one incident, whose RI number comes from the ticketId extra of the
 * host activity's intent. onCreate reads that extra, builds the Incident, writes its number into
 * the host's header and wires swipe refresh. onResume and each swipe ask the service for
 * histories, passing the incident and 10, and hand the result to createIncidentHistoryRows. The
 * views it uses are looked up in the host activity's layout, so the host must be attached and laid
 * out before onCreate runs.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.model.IncidentHistory;
import br.gov.tordetra.govi.service.GoviIncidentHistoryService;
import br.gov.tordetra.govi.ui.adapter.IncidentHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class IncidentHistoryFragment extends Fragment {

    private static final String TAG = IncidentHistoryFragment.class.getCanonicalName();
    GoviIncidentHistoryService goviIncidentHistoryService;

    ListView incidentHistoryListView;
    List<IncidentHistory> incidentHistoryRows = new ArrayList<>();
    SwipeRefreshLayout incidentHistorySwipeRefresh;
    Incident inc;
    /**
     * Set by either attach overload and used for every view lookup and for the intent.
     */
    protected FragmentActivity mActivity;

    public IncidentHistoryFragment(){
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (FragmentActivity) activity;
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored; any other context leaves mActivity as it was.
        if (context instanceof Activity){
            this.mActivity = (FragmentActivity) context;
        }
        Log.d(TAG, "onAttach context");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, on the calling thread.
        List<IncidentHistory> result = getGoviIncidentHistoryService().getIncidentHistories(getIncident(),10);
        createIncidentHistoryRows(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setIncidentHistoryRows(new ArrayList<IncidentHistory>());

        // Receive Intent Extras
        Bundle b = this.mActivity.getIntent().getExtras();
        if(b.get("ticketId") != null){
            // The extra is turned into text with toString, so any value type yields an RI number.
            setIncident(b.get("ticketId").toString());
        }

        TextView riNumber = (TextView) this.mActivity.findViewById(R.id.incidentRi);
        riNumber.setText(getIncident().getRiNumber());

        this.incidentHistorySwipeRefresh = (SwipeRefreshLayout) this.mActivity.findViewById(R.id.swiperefresh_incidenthistory);
        this.incidentHistorySwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fetch runs on the UI thread, so the spinner is turned off right after the
                // rows are drawn.
                incidentHistorySwipeRefresh.setRefreshing(true);
                List<IncidentHistory> result = getGoviIncidentHistoryService().getIncidentHistories(getIncident(),10);
                createIncidentHistoryRows(result);
                incidentHistorySwipeRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Replaces the rows and sets a new adapter on each call, built with the application context.
     */
    private void createIncidentHistoryRows(List<IncidentHistory> incidentHistories) {
        setIncidentHistoryRows(incidentHistories);
        this.incidentHistoryListView = (ListView) this.mActivity.findViewById(R.id.list_incident_history);
        IncidentHistoryAdapter adapter = new IncidentHistoryAdapter(this.mActivity.getApplicationContext(), getIncidentHistoryRows());
        this.incidentHistoryListView.setAdapter(adapter);
        this.incidentHistoryListView.setEmptyView(this.mActivity.findViewById(R.id.emptyListView_incidentHistory));
    }

    public GoviIncidentHistoryService getGoviIncidentHistoryService() {
        if(goviIncidentHistoryService == null){
            // Built on first use from the application context and the fragment's resources.
            goviIncidentHistoryService = new GoviIncidentHistoryService(getContext().getApplicationContext(), getResources());
        }
        return goviIncidentHistoryService;
    }

    public List<IncidentHistory> getIncidentHistoryRows() {
        return incidentHistoryRows;
    }

    public void setIncidentHistoryRows(List<IncidentHistory> IncidentRows) {
        this.incidentHistoryRows = IncidentRows;
    }

    /**
     * The new Incident holds only the RI number.
     */
    final void setIncident(String riNumber){ this.inc = new Incident(riNumber); }

    Incident getIncident(){
        return inc;
    }

}
