/*
 * Lists the user's tickets with pull-to-refresh and search, a button that opens DecoderActivity,
 * and row taps that open TicketDetailActivity. Rows come first from the service's cached tickets.
 * AsyncLoader then redraws the cached rows in onPreExecute, fetches getTickets(cpf) in the
 * background and redraws with the result in onPostExecute. Only the newest loader is kept in
 * taskLoader: startAsyncTask cancels a running one before starting another, and onDestroy cancels
 * it. setRetainInstance(true) keeps the instance and its fields across configuration changes, so
 * the first load happens only on the resume that follows onCreate.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Ticket;
import br.gov.tordetra.govi.service.GoviTicketService;
import br.gov.tordetra.govi.ui.activity.DecoderActivity;
import br.gov.tordetra.govi.ui.activity.TicketDetailActivity;
import br.gov.tordetra.govi.ui.adapter.TicketAdapter;

import java.util.ArrayList;
import java.util.List;

public class TicketFragment extends Fragment {

    /**
     * Null after onDetach; callbacks check it before starting loads or building the adapter.
     */
    FragmentActivity hostActivity;
    ListView ticketListView;
    SwipeRefreshLayout ticketSwipeRefresh;
    GoviTicketService goviTicketService;
    /**
     * Replaced wholesale by setTicketRows; the row-click handler indexes into whichever list was
     * last set, which is the list the current adapter was built from.
     */
    List<Ticket> ticketRows = new ArrayList<Ticket>();
    /**
     * True from onCreate until the next onResume, so only that first resume starts a load.
     */
    boolean onCreateRunned = false;
    private static final String TAG = TicketFragment.class.getCanonicalName();
    /**
     * Identifier passed to getTickets.
     */
    String cpf;
    AsyncLoader taskLoader;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (FragmentActivity) activity;
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (FragmentActivity) context;
        }
        Log.d(TAG, "onAttach context");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so pending callbacks see the fragment as detached.
        hostActivity = null;
        Log.d(TAG, "onDettach");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateRunned = true;
        // With the instance retained, onCreate runs once per instance, so cpf and the flag survive
        // rotation.
        setRetainInstance(true);

        SharedPreferences preferences = hostActivity.getSharedPreferences("profile_info", Activity.MODE_PRIVATE);

        // Example: if refresh_token is stored and userid is "abc", cpf becomes "abc" whatever
        // "cpf" holds; without refresh_token, cpf comes from "cpf" and may be null.
        cpf = preferences.getString("cpf", null);
        if (preferences.getString("refresh_token", null) != null) {
            cpf = preferences.getString("userid", null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes don't reload; they clear the query without submitting and collapse the
        // search box.
        if (onCreateRunned) {
            if (hostActivity != null) {
                startAsyncTask();
            }
            onCreateRunned = false;
        } else {
            // Found through the host activity, so the fragment's view must already be in its
            // hierarchy.
            SearchView searchView = (SearchView) hostActivity.findViewById(R.id.search_ticket);
            searchView.setQuery("", false);
            searchView.setIconified(true);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.public_home_ticket, container, false);

        // Rows are set before any adapter exists; the adapter is first attached by
        // createTicketRows when a load starts.
        setTicketRows(getGoviTicketService().getCachedTickets());

        FloatingActionButton sendTicket = (FloatingActionButton) rootView.findViewById(R.id.btnFloatingNewTicket);
        sendTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rootView.getContext(), DecoderActivity.class);
                startActivity(intent);
            }
        });

        ticketListView = (ListView) rootView.findViewById(R.id.list_ticket);
        ticketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Ticket ticket = getTicketRows().get(position);
                // Marks the ticket as read before its details open.
                getGoviTicketService().setTicketRead(ticket);
                Intent intent = new Intent(view.getContext(), TicketDetailActivity.class);

                // These keys match the extras TicketDetailFragment reads; it reads dtEmissao back
                // with getLong.
                intent.putExtra("numero", ticket.getId());
                intent.putExtra("classificacao", ticket.getClassification());
                intent.putExtra("descricao", ticket.getDescription());
                intent.putExtra("solucao", ticket.getSolution());
                intent.putExtra("dtEmissao", ticket.getCreatedDate());

                startActivity(intent);
            }
        });


        ticketSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_ticket);
        ticketSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ticketSwipeRefresh.setRefreshing(true);

                        // startAsyncTask returns at once; the indicator is cleared when the
                        // load ends, in onPostExecute.
                        if (hostActivity != null) {
                            startAsyncTask();
                        }
                    }
                }
        );


        SearchView searchViewTicket = (SearchView) rootView.findViewById(R.id.search_ticket);
        // Looks up by name the framework id of the SearchView's inner text field, to recolor its
        // text.
        int id = searchViewTicket.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        //Here is the TextView
        TextView searchTextView = (TextView) searchViewTicket.findViewById(id);
        searchTextView.setTextColor(ContextCompat.getColor(hostActivity, R.color.colorPrimaryDark));
        searchViewTicket.setQueryHint("Buscar");

        searchViewTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the search view itself; findViewById on a view returns that view when its
                // own id matches, so this expands the same search box.
                SearchView searchViewTicket = (SearchView) v.findViewById(R.id.search_ticket);
                searchViewTicket.setIconified(false);
            }
        });


        searchViewTicket.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Searching happens only on submit, since onQueryTextChange does nothing. An empty
                // result sets the empty-view text, which createTicketRows then shows through
                // setEmptyView.
                List<Ticket> tickets = getGoviTicketService().searchTickets(s);
                if (tickets.isEmpty()) {
                    TextView emptyListViewTicket = (TextView) rootView.findViewById(R.id.emptyListView_ticket);
                    emptyListViewTicket.setText("Sem resultados para o termo " + s);
                }


                createTicketRows(tickets);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        searchViewTicket.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search reloads the full list and puts back the waiting message.
                if (hostActivity != null) {

                    startAsyncTask();
                }
                TextView emptyListViewTicket = (TextView) rootView.findViewById(R.id.emptyListView_ticket);
                emptyListViewTicket.setText("Aguardando novas mensagens ");

                return false;
            }
        });

        return rootView;
    }


    /**
     * Stores the rows even while detached, but builds and attaches a fresh adapter only when a
     * host activity is present.
     */
    private void createTicketRows(List<Ticket> tickets) {

        setTicketRows(tickets);

        if (hostActivity != null) {
            // Looked up through the host activity rather than the root view kept by onCreateView.
            ticketListView = (ListView) hostActivity.findViewById(R.id.list_ticket);
            TicketAdapter adapter = new TicketAdapter(getContext(), getTicketRows());
            ticketListView.setAdapter(adapter);
            ticketListView.setEmptyView(hostActivity.findViewById(R.id.emptyListView_ticket));
        }

    }


    /**
     * A non-static inner class, so it reads the fragment's service, cpf and views directly.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<Ticket>> {

        /**
         * Initialized with the cached tickets at construction, so if the fetch throws,
         * doInBackground returns this cached list.
         */
        List<Ticket> result = getGoviTicketService().getCachedTickets();

        public AsyncLoader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, showing the cached rows
            // immediately.
            createTicketRows(result);

            Log.d(TAG, this.hashCode() + " - AsyncTask started");

        }

        @Override
        protected void onPostExecute(List<Ticket> result) {
            super.onPostExecute(result);
            // This parameter shadows the result field.
            createTicketRows(result);
            // Clears the refresh indicator whether the load came from a swipe or not.
            ticketSwipeRefresh.setRefreshing(false);
            Log.d(TAG, this.hashCode() + " - AsyncTask finished");

        }

        @Override
        protected List<Ticket> doInBackground(String... params) {
            try {
                // Any Throwable is caught, including the interruption sent by cancel(true), and
                // the last value of result is returned; a cancelled task gets onCancelled instead
                // of onPostExecute.
                result = getGoviTicketService().getTickets(cpf);

                // An interrupt from cancel(true) ends this wait with an exception, caught below.
                Thread.sleep(10000);
            } catch (Throwable e) {
                Log.d(TAG, this.hashCode() + " - AsyncTask Error");
                e.printStackTrace();
            }
            Log.d(TAG, this.hashCode() + " - AsyncTask running in background");
            return result;
        }
    }


    public GoviTicketService getGoviTicketService() {
        if (goviTicketService == null) {
            // Created on first call with the current context and resources, then reused.
            goviTicketService = new GoviTicketService(getContext(), getResources());
        }
        return goviTicketService;
    }


    public List<Ticket> getTicketRows() {
        return ticketRows;
    }

    public void setTicketRows(List<Ticket> ticketRows) {
        this.ticketRows = ticketRows;
    }


    /**
     * Inicia um asynctask para baixar os Tickets
     */
    public void startAsyncTask() {
        // An AsyncTask instance runs only once, so a new loader is built on every call.
        stopAsyncTask();
        taskLoader = new AsyncLoader();
        taskLoader.execute();
    }

    /**
     * Para um asynctask se houver
     */
    public void stopAsyncTask() {
        // Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
        if (taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
            taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancelling here means a load still running does not reach onPostExecute, so it does not
        // redraw rows or touch the refresh layout.
        stopAsyncTask();
    }
}
