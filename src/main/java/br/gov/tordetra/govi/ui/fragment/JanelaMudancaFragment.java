/*
 * Shows a list of JanelaMudanca rows from GoviJanelaMudancaService and opens
 * JanelaMudancaDetailActivity for a tapped row. AsyncLoader loads the list in two steps: it shows
 * the cached rows in onPreExecute, then the fetched rows in onPostExecute. A load starts on the
 * first onResume after onCreate, on pull-to-refresh, on a local "updateIncidents" broadcast and
 * when the search closes. Submitting a search replaces the rows at once with the service's search
 * result. Every path goes through createJanelaMudancaRows, which swaps janelaMudancaRows and the
 * adapter together, so the click handler always indexes the list on screen.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.JanelaMudanca;
import br.gov.tordetra.govi.service.GoviJanelaMudancaService;
import br.gov.tordetra.govi.ui.activity.JanelaMudancaDetailActivity;
import br.gov.tordetra.govi.ui.adapter.JanelaMudancaAdapter;

import java.util.ArrayList;
import java.util.List;

public class JanelaMudancaFragment extends Fragment {
    private static final String TAG = JanelaMudancaFragment.class.getCanonicalName();
    View fragmentView;

    ListView janelaMudancaListView;
    List<JanelaMudanca> janelaMudancaRows = new ArrayList<>();
    SwipeRefreshLayout janelaMudancaSwipeRefresh;

    AsyncLoader taskLoader;
    BroadcastReceiver updateReceiver;
    GoviJanelaMudancaService goviJanelaMudancaService;
    /**
     * Set by onCreate and cleared by the first onResume. Because the instance is retained,
     * onCreate runs once, so a resume after activity recreation takes the search-reset branch
     * instead of reloading.
     */
    boolean onCreateRunned = false;
    /**
     * Set by either onAttach overload and cleared in onDetach; callers check it for null before
     * starting a load.
     */
    protected FragmentActivity hostActivity;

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
      if(context instanceof Activity) {
        hostActivity = (FragmentActivity)context;
      }
      Log.d(TAG, "onAttach context");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    hostActivity = null;
    Log.d(TAG, "onDettach");
  }

  @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateRunned = true;
        // A retained instance survives activity recreation, so onCreate and onDestroy run once per
        // fragment while onCreateView runs for each new activity; the receiver, loader and service
        // stay with the instance.
        setRetainInstance(true);

        // Any local "updateIncidents" broadcast reloads the list through AsyncLoader, until
        // onDestroy unregisters the receiver.
        updateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        startAsyncTask();
      }
    };

    // hostActivity is already set here because the framework attaches a fragment before calling
    // onCreate.
    LocalBroadcastManager.getInstance(hostActivity).registerReceiver(updateReceiver,new IntentFilter("updateIncidents"));
    }

    @Override
    public void onResume() {
      super.onResume();
      // First resume after creation loads the list; later resumes only reset the search
      if(onCreateRunned) {
        if(hostActivity != null) {
          startAsyncTask();
        }
        onCreateRunned = false;
      } else {
        // Later resumes collapse the search and clear its text; passing false clears it without
        // submitting a query.
        SearchView searchView = (SearchView) hostActivity.findViewById(R.id.search_janela_mudanca);
        searchView.setQuery("", false);
        searchView.setIconified(true);

      }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
      View rootView = inflater
              .inflate(R.layout.home_janela_mudanca, container, false);

      fragmentView = rootView;

      setHasOptionsMenu(true);
      // Each new view starts with empty rows; the list gets an adapter only when
      // createJanelaMudancaRows runs.
      setJanelaMudancaRows(new ArrayList<JanelaMudanca>());

      janelaMudancaListView = (ListView) rootView.findViewById(R.id.list_janela_mudanca);
      janelaMudancaListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
          // Position i indexes janelaMudancaRows, the same list given to the current adapter, so
          // the extras describe the tapped row.
          final JanelaMudanca selection = getJanelaMudancaRows().get(i);
          Intent intent = new Intent(v.getContext(), JanelaMudancaDetailActivity.class);
          intent.putExtra("id", selection.getId());
          intent.putExtra("descricao", selection.getDescricao());
          intent.putExtra("intervalo", selection.getIntervalo());
          startActivity(intent);
        }
      });

      janelaMudancaSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_janela_mudanca);
      janelaMudancaSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        public void onRefresh() {
          // The indicator is switched off when the task finishes, in onPostExecute. If the
          // fragment is detached, it stays on.
          janelaMudancaSwipeRefresh.setRefreshing(true);
          if(hostActivity != null) {
            startAsyncTask();
          }

        }
      });

      SearchView searchView = (SearchView) rootView.findViewById(R.id.search_janela_mudanca);
      // The search text field is a framework-internal view, looked up by its resource name
      int searchTextViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
      TextView searchTextView = (TextView) searchView.findViewById(searchTextViewId);
      searchTextView.setTextColor(ContextCompat.getColor(hostActivity, R.color.colorPrimaryDark));
      searchView.setQueryHint("Buscar");
      // view is the SearchView itself, and findViewById also matches the view's own id, so this
      // expands the clicked view.
      searchView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          SearchView searchView = (SearchView) view.findViewById(R.id.search_janela_mudanca);
          searchView.setIconified(false);
        }
      });

      SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
          // Typing does not filter; the list changes only on submit or close.
          return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

          // The search runs synchronously on the UI thread. For an empty result the message is set
          // first, and createJanelaMudancaRows then makes that view the list's empty view.
          List<JanelaMudanca> result = getGoviJanelaMudancaService().searchJanelasMudanca(query);
          if(result.isEmpty()) {
            TextView emtpyListView = (TextView) rootView.findViewById(R.id.emptyListView_janela_mudanca);
            emtpyListView.setText("Sem resultados para o termo " + query);
          }
          createJanelaMudancaRows(result);


          return false;
        }
      };
      searchView.setOnQueryTextListener(onQueryTextListener);

      SearchView.OnCloseListener onCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
          // Closing the search reloads the full list (cache first, then fetched) and restores the
          // default empty-list message.
          if(hostActivity != null) {
            startAsyncTask();
          }

          TextView emtpyListView = (TextView) rootView.findViewById(R.id.emptyListView_janela_mudanca);
          emtpyListView.setText("Aguardando novas mensagens ");

          return false;
        }
      };
      searchView.setOnCloseListener(onCloseListener);

      return rootView;
    }

    /**
     * Builds a new adapter on each call and reads the views from fragmentView, the root of the
     * most recent onCreateView.
     */
    private void createJanelaMudancaRows(List<JanelaMudanca> result) {

        setJanelaMudancaRows(result);

        janelaMudancaListView = (ListView) fragmentView.findViewById(R.id.list_janela_mudanca);
        JanelaMudancaAdapter listAdapter = new JanelaMudancaAdapter(getContext(), getJanelaMudancaRows());
        janelaMudancaListView.setAdapter(listAdapter);
        janelaMudancaListView.setEmptyView(fragmentView.findViewById(R.id.emptyListView_janela_mudanca));
    }

    /**
     * Created on first use and reused after that; the retained instance keeps it across activity
     * recreation.
     */
    public GoviJanelaMudancaService getGoviJanelaMudancaService() {
        if(goviJanelaMudancaService == null) {
            goviJanelaMudancaService = new GoviJanelaMudancaService(getContext(), getResources());
        }
        return goviJanelaMudancaService;
    }

    public List<JanelaMudanca> getJanelaMudancaRows() {
        return janelaMudancaRows;
    }

    public void setJanelaMudancaRows(List<JanelaMudanca> janelaMudancaRows) {
        this.janelaMudancaRows = janelaMudancaRows;
    }

    /**
     * The previous loader is cancelled first if it is still running. A cancelled AsyncTask skips
     * onPostExecute, so an older load cannot overwrite a newer one's rows.
     */
    public void startAsyncTask() {
        stopAsyncTask();
        this.taskLoader = new AsyncLoader();
        taskLoader.execute();
    }

    public void stopAsyncTask() {
        if(taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) also interrupts the background thread if it is inside doInBackground.
            taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "onDestroy");
      stopAsyncTask();
      // Unregistering uses the same LocalBroadcastManager instance as onCreate; onDetach, which
      // clears hostActivity, runs after onDestroy.
      LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(updateReceiver);
    }

    private class AsyncLoader extends AsyncTask<String, Void, List<JanelaMudanca>> {

        // Cached rows are shown first, then replaced by the freshly loaded ones
        List<JanelaMudanca> result = getGoviJanelaMudancaService().getCachedJanelasMudanca();

        public AsyncLoader() {
            super();
        }

        @Override
        protected List<JanelaMudanca> doInBackground(String... items) {
            try {
                // If anything is thrown, result keeps the cached list, so the screen falls back to
                // the cache.
                result = getGoviJanelaMudancaService().getJanelasMudanca();
                Log.d(TAG, this.hashCode() + " - AsyncTask running in background");
            } catch (Throwable t) {
                Log.d(TAG, "AsyncLoader Error");
              t.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<JanelaMudanca> result) {
            super.onPostExecute(result);
            createJanelaMudancaRows(result);
            // Turns off the refresh indicator whatever started the load, including the swipe
            // handler.
            janelaMudancaSwipeRefresh.setRefreshing(false);
            Log.d(TAG, this.hashCode() + " - AsyncTask finished");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and shows the cached rows straight away.
            createJanelaMudancaRows(result);
            Log.d(TAG, this.hashCode() + " - AsyncTask started");
        }


    }

}
