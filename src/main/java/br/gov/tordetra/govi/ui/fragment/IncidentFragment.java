/*
 * Shows incidents in a list that the user can filter by status from an options menu, search by
 * text, refresh by swipe, and open into a detail screen. Loading goes through AsyncLoader. Its
 * constructor takes the service's cached incidents, onPreExecute draws them, the background step
 * asks the service for new or all incidents, and onPostExecute draws that result. Every draw
 * passes through createIncidentRows, which deletes expired incidents from the service and hides
 * statuses missing from the static incidentFilter. The host activity must be attached before
 * onCreate, and its layout must hold the list, empty view and search box that redraws look up.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.service.GoviIncidentService;
import br.gov.tordetra.govi.ui.activity.IncidentDetailActivity;
import br.gov.tordetra.govi.ui.adapter.IncidentAdapter;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IncidentFragment extends Fragment {

    private static final String TAG = IncidentFragment.class.getCanonicalName();
    /**
     * Created lazily by getGoviIncidentService and null until then, so read it through that
     * getter.
     */
    GoviIncidentService goviIncidentService;

    ListView incidentListView;
    /**
     * Rows on screen, replaced whole on each draw; the adapter gets this same list, so a clicked
     * position indexes it directly.
     */
    List<Incident> incidentRows = new ArrayList<Incident>();
    /**
     * A copy of Incident.statusList shared by every instance, so the filter outlives a recreated
     * fragment while Incident.statusList keeps every status for the menu.
     */
    static List<String> incidentFilter = new ArrayList<>(Incident.statusList);

    /**
     * Set in onCreate and cleared by the next onResume, so only the first resume after creation
     * starts a load; later resumes just reset the search box.
     */
    boolean onCreateRunned = false;

    /**
     * Latest loader; startAsyncTask cancels it if it is still running before replacing it.
     */
    AsyncLoader taskLoader;
    BroadcastReceiver updateReceiver;
    SwipeRefreshLayout incidentSwipeRefresh;
    /**
     * Set on attach and cleared on detach; the refresh and search-close handlers check it for null
     * before starting a load.
     */
    protected FragmentActivity hostActivity;

    public IncidentFragment(){
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads store the host, so the field is set whichever one the framework
        // calls.
        this.hostActivity = (FragmentActivity) activity;
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored; any other context leaves hostActivity as it was.
        if (context instanceof Activity){
            this.hostActivity = (FragmentActivity) context;
        }
        Log.d(TAG, "onAttach context");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.hostActivity = null;
        Log.d(TAG, "onDettach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.onCreateRunned = true;

        // A retained fragment keeps this instance across configuration changes, so onCreate and
        // onDestroy run once for its life and the receiver stays registered in between.
        setRetainInstance(true);
        // Each "updateIncidents" local broadcast fetches new incidents off the UI thread and
        // redraws the list with the current filter.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startAsyncTask("New");
            }
        };
        // Registered against the host attached at this point; onDestroy unregisters the same
        // receiver object.
        LocalBroadcastManager.getInstance(this.hostActivity).registerReceiver(updateReceiver, new IntentFilter("updateIncidents"));

    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume loads with "First", which doInBackground sends to the service's
        // getIncidents.
        if(this.onCreateRunned){
            if (this.hostActivity != null) {
                startAsyncTask("First");
            }
            this.onCreateRunned = false;
        }else{
            // Later resumes clear and collapse the search box without reloading.
            SearchView searchIncidentView = (SearchView) this.hostActivity.findViewById(R.id.search_incident);
            searchIncidentView.setQuery("",false);
            searchIncidentView.setIconified(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "onCreateOptionsMenu menu size " + menu.size());
        // Inflates the filter items only while the menu has at most as many items as
        // Incident.statusList has statuses; once the menu is larger, nothing more is added.
        if (menu.size() <= Incident.statusList.size()){
            inflater.inflate(R.menu.menu_home_incident_filter, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Sets each status's check mark to match incidentFilter before the menu shows; a status
        // that no case names leaves every item untouched.
        for(String status: Incident.statusList){
            if(this.isItemInIncidentFilter(status)){
                switch (status) {
                    case "Fechado":
                        menu.findItem(R.id.filter_incident_closed).setChecked(true);
                        break;
                    case "Em Atendimento":
                        menu.findItem(R.id.filter_incident_running).setChecked(true);
                        break;
                    case "Aguardando Cliente":
                        menu.findItem(R.id.filter_incident_waiting_customer).setChecked(true);
                        break;
                    case "Cancelado":
                        menu.findItem(R.id.filter_incident_canceled).setChecked(true);
                        break;
                    case "Aguardando Usuario":
                        menu.findItem(R.id.filter_incident_waiting_user).setChecked(true);
                        break;
                    case "Encaminhado":
                        menu.findItem(R.id.filter_incident_forwarded).setChecked(true);
                        break;
                    case "Aguardando CQ":
                        menu.findItem(R.id.filter_incident_waiting_qc).setChecked(true);
                        break;
                    case "Aguardando Fornecedor":
                        menu.findItem(R.id.filter_incident_waiting_supplier).setChecked(true);
                        break;
                }
            }else{
                switch (status) {
                    case "Fechado":
                        menu.findItem(R.id.filter_incident_closed).setChecked(false);
                        break;
                    case "Em Atendimento":
                        menu.findItem(R.id.filter_incident_running).setChecked(false);
                        break;
                    case "Aguardando Cliente":
                        menu.findItem(R.id.filter_incident_waiting_customer).setChecked(false);
                        break;
                    case "Cancelado":
                        menu.findItem(R.id.filter_incident_canceled).setChecked(false);
                        break;
                    case "Aguardando Usuario":
                        menu.findItem(R.id.filter_incident_waiting_user).setChecked(false);
                        break;
                    case "Encaminhado":
                        menu.findItem(R.id.filter_incident_forwarded).setChecked(false);
                        break;
                    case "Aguardando CQ":
                        menu.findItem(R.id.filter_incident_waiting_qc).setChecked(false);
                        break;
                    case "Aguardando Fornecedor":
                        menu.findItem(R.id.filter_incident_waiting_supplier).setChecked(false);
                        break;
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Check for toggling checkbox

        item.setActionView(new View(getContext()));

        // The check state is flipped here, and the switch below passes the new state on, so a
        // checked item adds its status to the shared filter and an unchecked one removes it.
        if(item.isChecked())
            item.setChecked(false);
        else
            item.setChecked(true);


        switch (item.getItemId()) {
            case R.id.filter_incident_closed:
                changeIncidentFilter("Fechado", item.isChecked());
                break;
            case R.id.filter_incident_running:
                changeIncidentFilter("Em Atendimento", item.isChecked());
                break;
            case R.id.filter_incident_waiting_customer:
                changeIncidentFilter("Aguardando Cliente", item.isChecked());
                break;
            case R.id.filter_incident_canceled:
                changeIncidentFilter("Cancelado", item.isChecked());
                break;
            case R.id.filter_incident_waiting_user:
                changeIncidentFilter("Aguardando Usuario", item.isChecked());
                break;
            case R.id.filter_incident_forwarded:
                changeIncidentFilter("Encaminhado", item.isChecked());
                break;
            case R.id.filter_incident_waiting_qc:
                changeIncidentFilter("Aguardando CQ", item.isChecked());
                break;
            case R.id.filter_incident_waiting_supplier:
                changeIncidentFilter("Aguardando Fornecedor", item.isChecked());
                break;
        }

        // Redraws from the cached incidents so the filter change shows at once without starting a
        // loader.
        createIncidentRows(getGoviIncidentService().getCachedIncidents());

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final View rootView = inflater.inflate(R.layout.home_incident, container, false);

        setHasOptionsMenu(true);
        // Each new view starts with an empty list; the first rows come from a loader.
        setIncidentRows(new ArrayList<Incident>());

        this.incidentListView = (ListView) rootView.findViewById(R.id.list_incident);
        this.incidentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                // Position i indexes incidentRows, the adapter's backing list, so the clicked
                // row's RI number goes to the detail screen as ticketId.
                Incident inc = getIncidentRows().get(i);
                Intent t = new Intent(v.getContext(), IncidentDetailActivity.class);
                t.putExtra("ticketId", inc.getRiNumber());
                t.putExtra("from_main_bottom", true);
                startActivity(t);
            }
        });

        this.incidentSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_incident);
        this.incidentSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared when the task finishes, in onPostExecute. With no host
                // activity it stays on.
                incidentSwipeRefresh.setRefreshing(true);
                if (hostActivity != null) {
                    startAsyncTask("New");
                }
            }
        });

        SearchView searchIncidentView = (SearchView) rootView.findViewById(R.id.search_incident);
        // Finds the SearchView's inner text field by its platform resource name so the query text
        // can be coloured.
        int id = searchIncidentView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        ((TextView) searchIncidentView.findViewById(id)).setTextColor(ContextCompat.getColor(this.hostActivity, R.color.colorPrimaryDark));
        searchIncidentView.setQueryHint("Buscar");
        searchIncidentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view is the clicked SearchView itself, and findViewById also matches the view it
                // is called on, so this expands the same box.
                SearchView seachView = (SearchView) view.findViewById(R.id.search_incident);
                seachView.setIconified(false);
            }
        });

        searchIncidentView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Search results skip the loader but still pass through createIncidentRows, so
                // expired and filtered-out incidents are removed from them too. An empty result
                // only changes the empty view's text, and returning false keeps the SearchView's
                // default submit handling.
                List<Incident> filteredIncidentRows = getGoviIncidentService().searchIncidents(query);
                if(filteredIncidentRows.isEmpty()){
                    TextView emptyIncidentList = (TextView ) rootView.findViewById(R.id.emptyListView_incident);
                    emptyIncidentList.setText("Sem resultados para o termo " + query);
                }
                createIncidentRows(filteredIncidentRows);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchIncidentView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search reloads new incidents and puts back the empty-view text that
                // a search with no results replaced.
                if (hostActivity != null) {
                    startAsyncTask("New");
                }
                TextView emptyIncidentList = (TextView ) rootView.findViewById(R.id.emptyListView_incident);
                emptyIncidentList.setText("Aguardando novas mensagens ");
                return false;
            }
        });

        return rootView;
    }

    /**
     * Removes through the iterator, so the list passed in is changed in place. An expired incident
     * is deleted from the service and dropped, and a live one is dropped when its status is not in
     * incidentFilter. For example, with the filter holding only "Fechado" and "Cancelado", a live
     * "Encaminhado" incident is removed and a live "Fechado" one stays. The list left over becomes
     * incidentRows.
     */
    private void createIncidentRows(List<Incident> incidents) {
        Iterator<Incident> incidentIterator = incidents.iterator();
        while(incidentIterator.hasNext()){
            Incident inc = incidentIterator.next();
            if(TimeHelper.isExpired(inc.getExpiresDate())){
                getGoviIncidentService().deleteIncident(inc.getRiNumber());
                incidentIterator.remove();
            }
            else{
                if(!isItemInIncidentFilter(inc.getStatus()))
                    incidentIterator.remove();
            }
        }

        setIncidentRows(incidents);
        // The list view is looked up again in the host's view, so this needs an attached host
        // whose layout holds list_incident; a new adapter is set on every draw.
        this.incidentListView = (ListView) this.hostActivity.findViewById(R.id.list_incident);

        IncidentAdapter adapter = new IncidentAdapter(getContext(), getIncidentRows());
        this.incidentListView.setAdapter(adapter);
        this.incidentListView.setEmptyView(this.hostActivity.findViewById(R.id.emptyListView_incident));
    }

    /**
     * Built on first use from the fragment's context and resources, so the first call must come
     * after attach.
     */
    public GoviIncidentService getGoviIncidentService() {
        if(goviIncidentService == null){
            goviIncidentService = new GoviIncidentService(getContext(), getResources());
        }
        return goviIncidentService;
    }

    public List<Incident> getIncidentRows() {
        return incidentRows;
    }

    public void setIncidentRows(List<Incident> IncidentRows) {
        this.incidentRows = IncidentRows;
    }

    /**
     * Returns the static list itself, so a change made through any instance is seen by all of
     * them.
     */
    public List<String> getIncidentFilter(){
        return this.incidentFilter;
    }

    public boolean isItemInIncidentFilter(String status){
        return  this.getIncidentFilter().contains(status);
    }

    /**
     * The next draw reads the updated filter, through isItemInIncidentFilter.
     */
    public void changeIncidentFilter(String item, boolean checked){
        if(checked)
            this.getIncidentFilter().add(item);
        else
            this.getIncidentFilter().remove(item);
    }

    /**
     * Start async task for a specific request case.
     * @param actionCase Action to begin in Service Layer
     */
    public void startAsyncTask(String actionCase){
        // Cancels any running loader first; AsyncTask skips onPostExecute for a cancelled task, so
        // only the newest loader draws its fetched list.
        stopAsyncTask();
        taskLoader = new AsyncLoader();
        // actionCase becomes params[0] in doInBackground.
        taskLoader.execute(actionCase);
    }

    /**
     * Stop async task
     */
    public void stopAsyncTask(){
        // Only a RUNNING task is cancelled, and cancel(true) also interrupts its background
        // thread; a pending or finished task is left alone.
        if( taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING){
            taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    /**
     * Stop AsyncTask when fragment was destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        this.stopAsyncTask();
        // Uses the same receiver object that onCreate registered.
        LocalBroadcastManager.getInstance(this.hostActivity).unregisterReceiver(updateReceiver);
    }

    /**
     * Each instance runs once. It takes the cached incidents on the UI thread when built, draws
     * them before the fetch, fetches in the background, and draws the fetched list when done.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<Incident>> {

        List<Incident> result;

        public AsyncLoader(){

            super();

            // First time loading DataSet
            result = getGoviIncidentService().getCachedIncidents();

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Draws the cached list before the fetch so the screen fills at once; this pass also
            // deletes expired incidents.
            createIncidentRows(this.result);
            Log.d(TAG, this.hashCode() + " - AsyncTask started");
        }

        @Override
        protected List<Incident> doInBackground(String... params) {

            try{

                String actionCase = params[0];
                // "New" asks for new incidents; any other case, such as "First", asks for all of
                // them.
                switch (actionCase) {
                    // Next requests (By Swipe Refresh)
                    case "New":
                        this.result = getGoviIncidentService().getNewIncidents();
                        break;
                    default:
                        this.result = getGoviIncidentService().getIncidents();
                        break;
                }

                Log.d(TAG, this.hashCode() + " - AsyncTask running in background");

            }catch (Throwable t){
                // On any error, result keeps the cached list taken in the constructor, and
                // onPostExecute draws that instead.
                Log.d(TAG, "AsyncLoader Error");
                t.printStackTrace();
            }

            return this.result;

        }

        @Override
        protected void onPostExecute(List<Incident> result){
            super.onPostExecute(result);
            // Draws the fetched list and stops the swipe spinner that onRefresh turned on.
            createIncidentRows(result);
            incidentSwipeRefresh.setRefreshing(false);
            Log.d(TAG, this.hashCode() + " - AsyncTask finished");
        }
    }
}
