/*
 * Shows the user's subscribed groups in a list and reloads them with a background AsyncTask each
 * time the fragment resumes or the user pulls to refresh. Each loader reads the service's cached
 * list in its constructor and shows it in onPreExecute. It then fetches fresh data in
 * doInBackground and rebuilds the adapter in onPostExecute. A submitted search queries the service
 * on the UI thread and replaces the rows, and closing the search reloads the full list. Only one
 * loader runs at a time, because startAsyncTask cancels a running one before starting the next.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import br.gov.tordetra.govi.ui.activity.GroupSubscriptionSearchActivity;
import br.gov.tordetra.govi.ui.adapter.GroupSubscriptionSubscribedAdapter;
import br.gov.tordetra.govi.ui.detector.GroupSubscriptionGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class GroupSubscriptionFragment extends Fragment {

    //Attributes
    private static final String TAG = GroupSubscriptionFragment.class.getCanonicalName();
    /**
     * Set to the latest instance in onCreate; being static, it keeps that reference until another
     * instance replaces it.
     */
    public static Fragment fragmentToUpdate;
    /**
     * Set on attach and cleared on detach; createGroupSubscriptionRows and the search close
     * handler skip their view work while it is null.
     */
    FragmentActivity hostActivity;
    /**
     * The loader started last; stopAsyncTask cancels it only while its status is RUNNING.
     */
    AsyncLoader taskLoader;

    //Components
    GoviGroupSubscriptionService goviGroupSubscriptionService;
    ListView groupSubscriptionSubscribedListView;

    //    Variables
    GestureDetector gestureDetectorSubscribed;
    View.OnTouchListener gestureListenerSubscribed;

    //    Models to List
    List<GroupSubscription> groupSubscriptionRowsSubscribed = new ArrayList<>();

    /**
     * The refresh handler turns the spinner on and onPostExecute turns it off.
     */
    SwipeRefreshLayout groupSubscriptionSwipeRefresh;




    /**
     * The cast assumes the host is a FragmentActivity; any other Activity throws
     * ClassCastException here.
     */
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
        hostActivity = null;
        Log.d(TAG, "onDettach");
    }

    /**
     * Reloads every time the fragment becomes visible, so rows changed in the detail or search
     * activities show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        startAsyncTask();
    }



    /**
     * setRetainInstance(true) keeps this instance, with its service, rows and loader, across
     * configuration changes; onCreate then runs once, while onCreateView runs again for each new
     * view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentToUpdate = this;
        this.setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each new view starts with an empty rows list; the load that onResume starts fills it
        // afterwards.
        final View rootView = inflater.inflate(R.layout.home_group_subscription, container, false);

        // Initialize dynamic list of subscribed groups
        this.setGroupSubscriptionRowsSubscribed(new ArrayList<GroupSubscription>());
        groupSubscriptionSubscribedListView = (ListView) rootView.findViewById(R.id.list_group_subscribed);
        // Touches on the list go to this detector first; when the touch listener returns true, the
        // ListView's own handling of that event, such as scrolling or item clicks, is skipped.
        gestureDetectorSubscribed = new GestureDetector(new GroupSubscriptionGestureDetector(groupSubscriptionSubscribedListView));
        gestureListenerSubscribed = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorSubscribed.onTouchEvent(event);
            }
        };
        groupSubscriptionSubscribedListView.setOnTouchListener(gestureListenerSubscribed);
        groupSubscriptionSubscribedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the rows list directly because the adapter was built from
                // that same list.
                GroupSubscription rowSubscription = getGroupSubscriptionRowsSubscribed().get(position);
                Intent intent = new Intent(view.getContext(), GroupDetailActivity.class);
                // GroupDetailActivity receives only the group's name under "nome" and the
                // "from_main_bottom" flag set to true.
                intent.putExtra("nome", rowSubscription.getGroup().getName());
                intent.putExtra("from_main_bottom", true);
                startActivity(intent);
            }
        });

        // Swipe to Refresh
        groupSubscriptionSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_group);
        groupSubscriptionSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The indicator is switched off when the load finishes, in onPostExecute.
                        groupSubscriptionSwipeRefresh.setRefreshing(true);
                        startAsyncTask();
                    }
                }
        );

        // searchView configs
        SearchView searchView = (SearchView) rootView.findViewById(R.id.search_group_subscription_subscribed);
        // Looks up the id of the SearchView's internal text field by name so that its text colour
        // can be changed.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) searchView.findViewById(id);
        // hostActivity is already set at this point, because onAttach runs before onCreateView.
        textView.setTextColor(ContextCompat.getColor(hostActivity, R.color.colorPrimaryDark));
        searchView.setQueryHint("Buscar");
        searchView.clearFocus();

        // v is the SearchView itself, and findViewById on a view matches its own id first, so this
        // expands the view that was clicked.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchView searchView = (SearchView) v.findViewById(R.id.search_group_subscription_subscribed);
                searchView.setIconified(false);
            }
        });
        // Returning false leaves SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchGroupSubscription(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not filter the list; only a submit starts a search.
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Restores the full subscribed list, but only while the fragment is attached; the
                // empty-view text is reset either way.
                if (hostActivity != null)
                    startAsyncTask();

                TextView emptyListView = (TextView) rootView.findViewById(R.id.emptyListView_group_subscription_subscribed);
                emptyListView.setText("Aguardando novas mensagens ");
                return false;
            }
        });
        //Button
        final FloatingActionButton newGroupButton = (FloatingActionButton) rootView.findViewById(R.id.btnFloatingNewGroup);
        // Opens the screen for finding groups to subscribe to; onResume reloads this list on
        // return.
        newGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rootView.getContext(), GroupSubscriptionSearchActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Runs synchronously on the UI thread. For a query "abc" with no matches, the empty view reads
     * "Sem resultados para o termo abc", and passing the empty list on lets the list's empty view
     * show that text.
     */
    private void searchGroupSubscription(String query) {
        List<GroupSubscription> list = this.getGoviGroupSubscriptionService().searchSubscribedGroup(query);
        if (list.isEmpty()) {
            TextView emptyListView = (TextView) hostActivity.findViewById(R.id.emptyListView_group_subscription_subscribed);
            emptyListView.setText("Sem resultados para o termo " + query);
        }
        createGroupSubscriptionRows(list);
    }

    // Initialize dynamic list of subscribed groups
    private void createGroupSubscriptionRows(List<GroupSubscription> groupSubscriptions) {
        // Builds a new adapter on every call instead of updating the old one. When detached, the
        // rows are still stored, but no view is touched.
        this.setGroupSubscriptionRowsSubscribed(groupSubscriptions);
        if(hostActivity != null){
            // Looks the list up through the activity, so it is found only while this fragment's
            // view is inside the activity's layout.
            groupSubscriptionSubscribedListView = (ListView) hostActivity.findViewById(R.id.list_group_subscribed);
            GroupSubscriptionSubscribedAdapter adapter = new GroupSubscriptionSubscribedAdapter(hostActivity, hostActivity.getApplicationContext(), this.getGroupSubscriptionRowsSubscribed());
            groupSubscriptionSubscribedListView.setAdapter(adapter);

            // Empty View
            groupSubscriptionSubscribedListView.setEmptyView(hostActivity.findViewById(R.id.emptyListView_group_subscription_subscribed));
        }
    }



    /**
     * Created lazily on first use, normally in the AsyncLoader constructor; getContext() must be
     * non-null, so the fragment has to be attached.
     */
    public GoviGroupSubscriptionService getGoviGroupSubscriptionService() {
        if (goviGroupSubscriptionService == null) {
            goviGroupSubscriptionService = new GoviGroupSubscriptionService(this.getContext().getApplicationContext(), this.getResources());
        }
        return goviGroupSubscriptionService;
    }

    public List<GroupSubscription> getGroupSubscriptionRowsSubscribed() {
        return groupSubscriptionRowsSubscribed;
    }

    public void setGroupSubscriptionRowsSubscribed(List<GroupSubscription> groupSubscriptionRowsSubscribed) {
        this.groupSubscriptionRowsSubscribed = groupSubscriptionRowsSubscribed;
    }




    /**
     * An AsyncTask can execute only once, so every load creates a new loader after cancelling any
     * running one.
     */
    public void startAsyncTask(){
        stopAsyncTask();
        this.taskLoader = new AsyncLoader();
        taskLoader.execute();
    }

    public void stopAsyncTask(){
        // A task cancelled with cancel(true) gets onCancelled instead of onPostExecute, so a stale
        // load never overwrites newer rows.
        if(this.taskLoader != null && this.taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
            this.taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    /**
     * Because the instance is retained, this runs only when the fragment is really removed;
     * stopping the load keeps it from touching views afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopAsyncTask();
    }

    /**
     * The constructor and onPreExecute run on the calling UI thread and doInBackground on a worker
     * thread. result starts as the cached list, so if the fresh fetch throws, onPostExecute shows
     * the cache again.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<GroupSubscription>> {

        List<GroupSubscription> result;

        public AsyncLoader() {
            // The cached list is read here, before execute(), so onPreExecute can show it at once.
            result = getGoviGroupSubscriptionService().getCachedGroupSubscriptionsSubscribed();
        }

        @Override
        protected void onPostExecute(List<GroupSubscription> groupSubscriptions) {
            super.onPostExecute(groupSubscriptions);
            createGroupSubscriptionRows(groupSubscriptions);
            // Turned off after every load, including loads from onResume or closing the search
            // that never turned it on.
            groupSubscriptionSwipeRefresh.setRefreshing(false);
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
                // If this call throws, result keeps the cached list from the constructor.
                result =  getGoviGroupSubscriptionService().getGroupSubscriptionsSubscribed();
                Log.d(TAG, this.hashCode() + " - AsyncTask running in background");
            }catch(Throwable t){
                Log.d(TAG, "AsyncLoader Error");
                t.printStackTrace();
            }
            return result;
        }
    }
}
