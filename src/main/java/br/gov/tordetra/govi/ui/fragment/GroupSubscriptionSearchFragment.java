/*
 * Searches groups the user is not subscribed to and lists the matches. Each submitted query starts
 * an AsyncTask that clears the list in onPreExecute, calls the service's searchAvailableGroup in
 * doInBackground and shows the results in onPostExecute. The instance is retained across
 * configuration changes. The last submitted query is kept in oldQuery, and onCreateView runs it
 * again when the view is rebuilt. Nothing loads on resume, so the list stays empty until a query
 * is submitted.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.service.GoviGroupSubscriptionService;
import br.gov.tordetra.govi.ui.activity.GroupDetailActivity;
import br.gov.tordetra.govi.ui.adapter.GroupSubscriptionUnsubscribedAdapter;
import br.gov.tordetra.govi.ui.detector.GroupSubscriptionGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class GroupSubscriptionSearchFragment extends Fragment {

    //Attributes
    private static final String TAG = GroupSubscriptionSearchFragment.class.getCanonicalName();
    /**
     * Set to the latest instance in onCreate; being static, it keeps that reference until another
     * instance replaces it.
     */
    public static Fragment fragmentToUpdate;
    FragmentActivity hostActivity;
    AsyncLoader taskLoader;

    //Components
    GoviGroupSubscriptionService goviGroupSubscriptionService;
    ListView groupSubscriptionUnsubscribedListView;

    //    Variables
    GestureDetector gestureDetectorUnsubscribed;
    View.OnTouchListener gestureListenerUnsubscribed;
    /**
     * Written on each submit and read in onCreateView; it survives view rebuilds only because the
     * instance is retained.
     */
    String oldQuery;

    //    Models to List
    List<GroupSubscription> groupSubscriptionRowsUnsubscribed = new ArrayList<>();;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is a FragmentActivity; any other Activity throws
        // ClassCastException here.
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
        hostActivity = null;
        Log.d(TAG, "onDettach");
    }

    /**
     * Unlike the subscribed list, nothing reloads here; results come only from a submitted query
     * or from oldQuery in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentToUpdate = this;
        // Keeps this instance, and so oldQuery and the service, alive across configuration
        // changes; onCreateView still runs again for each new view.
        this.setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every rebuilt view starts with an empty rows list until a search fills it.
        final View rootView = inflater.inflate(R.layout.home_group_subscription_search, container, false);

        // Initialize dynamic list of search groups
        this.setGroupSubscriptionRowsUnsubscribed(new ArrayList<GroupSubscription>());
        groupSubscriptionUnsubscribedListView = (ListView) rootView.findViewById(R.id.list_group_subscription_search);
        // When the touch listener returns true, the ListView's own handling of that event is
        // skipped.
        gestureDetectorUnsubscribed = new GestureDetector(new GroupSubscriptionGestureDetector(groupSubscriptionUnsubscribedListView));
        gestureListenerUnsubscribed = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorUnsubscribed.onTouchEvent(event);
            }
        };
        groupSubscriptionUnsubscribedListView.setOnTouchListener(gestureListenerUnsubscribed);
        groupSubscriptionUnsubscribedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the rows list directly because the adapter was built from
                // that same list.
                GroupSubscription rowSubscription = getGroupSubscriptionRowsUnsubscribed().get(position);
                Intent intent = new Intent(view.getContext(), GroupDetailActivity.class);
                intent.putExtra("nome", rowSubscription.getGroup().getName());
                intent.putExtra("from_main_bottom", true);
                startActivity(intent);
            }
        });

        // searchView configs
        SearchView searchView = (SearchView) rootView.findViewById(R.id.search_group_subscription_search);
        // Looks up the id of the SearchView's internal text field by name so that its text colour
        // can be changed.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        textView.setTextColor(ContextCompat.getColor(hostActivity, R.color.colorPrimaryDark));
        // The field opens expanded at once; clearFocus then takes focus away, so it is open
        // without being focused.
        searchView.setIconified(false);
        searchView.clearFocus();

        // Re-runs the last submitted query after a view rebuild; TextUtils.isEmpty is true for
        // both null and "", so nothing runs on first creation.
        if (!TextUtils.isEmpty(oldQuery)) {
            startAsyncTask(oldQuery);
        }

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchView searchView = (SearchView) v.findViewById(R.id.search_group_subscription_search);
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The task gets the query as its parameter, so saving oldQuery afterwards does not
                // affect this search.
                startAsyncTask(query);
                oldQuery = query;
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing only resets the empty-view text; the last results stay in the list.
                TextView emptyListView = (TextView) rootView.findViewById(R.id.emptyListView_group_subscription_search);
                emptyListView.setText("Aguardando novas mensagens ");
                return false;
            }
        });
        return rootView;
    }

    // Initialize dynamic list of search groups
    private void createGroupSubscriptionRows(List<GroupSubscription> groupSubscriptions) {
        this.setGroupSubscriptionRowsUnsubscribed(groupSubscriptions);
        if(hostActivity != null){
            // The field is normally already set by onCreateView; the activity lookup is used only
            // when it is null.
            if (groupSubscriptionUnsubscribedListView == null)
                groupSubscriptionUnsubscribedListView = (ListView) hostActivity.findViewById(R.id.list_group_subscription_search);
            GroupSubscriptionUnsubscribedAdapter adapter = new GroupSubscriptionUnsubscribedAdapter(hostActivity, hostActivity.getApplicationContext(), this.getGroupSubscriptionRowsUnsubscribed());
            groupSubscriptionUnsubscribedListView.setAdapter(adapter);

            // Empty View
            groupSubscriptionUnsubscribedListView.setEmptyView(hostActivity.findViewById(R.id.emptyListView_group_subscription_search));
        }
    }

    public GoviGroupSubscriptionService getGoviGroupSubscriptionService() {
        if (goviGroupSubscriptionService == null) {
            goviGroupSubscriptionService = new GoviGroupSubscriptionService(this.getContext().getApplicationContext(), this.getResources());
        }
        return goviGroupSubscriptionService;
    }

    public List<GroupSubscription> getGroupSubscriptionRowsUnsubscribed() {
        return groupSubscriptionRowsUnsubscribed;
    }

    public void setGroupSubscriptionRowsUnsubscribed(List<GroupSubscription> groupSubscriptionRowsUnsubscribed) {
        this.groupSubscriptionRowsUnsubscribed = groupSubscriptionRowsUnsubscribed;
    }


    /**
     * The query is the task's only parameter; doInBackground reads it as strings[0].
     */
    public void startAsyncTask(String query){
        stopAsyncTask();
        this.taskLoader = new AsyncLoader();
        taskLoader.execute(query);
    }

    public void stopAsyncTask(){
        // A task cancelled with cancel(true) gets onCancelled instead of onPostExecute, so an
        // older search never replaces newer results.
        if(this.taskLoader != null && this.taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
            this.taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopAsyncTask();
    }

    /**
     * result starts as an empty list, so onPreExecute clears the previous results while the search
     * runs. If the service throws, that empty list is returned and shown.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<GroupSubscription>> {

        List<GroupSubscription> result;

        public AsyncLoader() {
            result = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<GroupSubscription> groupSubscriptions) {
            super.onPostExecute(groupSubscriptions);
            createGroupSubscriptionRows(groupSubscriptions);
            Log.d(TAG, this.hashCode() +  " - AsyncTask finished");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            createGroupSubscriptionRows(result);
            Log.d(TAG, this.hashCode() + " - AsyncTask started");
        }

        @Override
        protected List<GroupSubscription> doInBackground(String... strings) {
            try {
                String query = strings[0];
                // Runs on a worker thread; on an exception, result stays the empty list from the
                // constructor.
                result = getGoviGroupSubscriptionService().searchAvailableGroup(query);
                Log.d(TAG, this.hashCode() + " - AsyncTask running in background");
            }catch(Throwable t){
                Log.d(TAG, "AsyncLoader Error");
                t.printStackTrace();
            }
            return result;
        }
    }
}
