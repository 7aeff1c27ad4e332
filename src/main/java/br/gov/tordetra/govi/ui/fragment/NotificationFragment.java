/*
 * Shows the stored notifications in a list that can be filtered by type, searched and refreshed.
 * The type filter is a string set in the "profile_info" preferences, read again on each check, and
 * changed through checkable options-menu items. Loads go through AsyncLoader: its constructor
 * takes the cached notifications, onPreExecute shows them at once, doInBackground fetches new or
 * all notifications, and onPostExecute shows the result and stops the swipe indicator. A load
 * starts on the first resume after onCreate, on a local "updateNotifications" broadcast, on
 * swipe-to-refresh and when the search view closes. Every display passes through
 * createNotificationRows, which deletes expired notifications and hides types missing from the
 * filter.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.service.GoviNotificationService;
import br.gov.tordetra.govi.ui.activity.NotificationDetailActivity;
import br.gov.tordetra.govi.ui.adapter.NotificationAdapter;
import br.gov.tordetra.govi.ui.helper.BadgeHelper;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NotificationFragment extends Fragment {

    private static final String TAG = NotificationFragment.class.getCanonicalName();

    FragmentActivity hostActivity;

    /**
     * True only from onCreate until the next onResume, so just that first resume runs the full
     * "First" load. Because the instance is retained, onCreate does not run again after a
     * configuration change, and the resumes that follow take the search-reset branch instead.
     */
    boolean onCreateRunned = false;

    /**
     * Holds the loader started last, so startAsyncTask can cancel it before starting a new one.
     */
    AsyncLoader taskLoader;

    BroadcastReceiver updateReceiver;

    GoviNotificationService goviNotificationService;

    ListView notificationListView;

    SwipeRefreshLayout notificationSwipeRefresh;

    SharedPreferences settings;

    /**
     * The list behind the adapter that is currently shown; item clicks index into it by position.
     * setNotificationRows replaces the reference with the caller's list, and
     * createNotificationRows prunes that list in place.
     */
    List<Notification> notificationRows = new ArrayList();

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads store the host; the cast throws ClassCastException if the host
        // is not a FragmentActivity.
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
        // Cleared so the receiver, swipe and close callbacks, which check hostActivity for null,
        // do nothing after detach.
        hostActivity = null;
        Log.d(TAG, "onDettach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateRunned = true;
        // With the instance retained, onCreate and onDestroy are skipped on a configuration
        // change, so the receiver stays registered and the fields keep their values across it.
        setRetainInstance(true);

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recarrega a lista quando chega uma nova notificação
                if (hostActivity != null) {
                    startAsyncTask("New");
                }
            }
        };

        // Any local broadcast with action "updateNotifications" starts a "New" reload, but only
        // while the fragment is attached, until onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(updateReceiver, new IntentFilter("updateNotifications"));

    }

    @Override
    public void onResume() {
        super.onResume();

        if (onCreateRunned) {
            if (hostActivity != null) {
                startAsyncTask("First");
            }
            onCreateRunned = false;
        } else {
            // On later resumes the search is reset: the query is cleared without submitting, so
            // onQueryTextSubmit does not fire, and the view collapses back to its icon.
            final SearchView searchView = (SearchView) hostActivity.findViewById(R.id.search_notification);
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }

        // The badge count is set to 0 on every resume, because the notifications are on screen.
        BadgeHelper.updateBadge(getContext().getApplicationContext(), getResources(), 0);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Log.d(TAG, "onCreateOptionsMenu menu size " + menu.size());

        // The filter items are inflated only while the menu holds no more items than
        // Notification.typeList has entries; a menu that already holds more is left as it is.
        if (menu.size() <= Notification.typeList.size()) {
            inflater.inflate(R.menu.menu_home_notification_filter, menu);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Syncs each menu check mark with the saved filter, one known type at a time. Types other
        // than the three matched below change nothing, and each check reads the preferences again.
        for (String type : Notification.typeList) {
            if (isItemInNotificationFilter(type)) {
                switch (type) {
                    case "MUDANCA":
                        menu.findItem(R.id.filter_notification_change).setChecked(true);
                        break;
                    case "INCIDENTE":
                        menu.findItem(R.id.filter_notification_incident).setChecked(true);
                        break;
                    case "INFORME":
                        menu.findItem(R.id.filter_notification_warning).setChecked(true);
                        break;
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case "MUDANCA":
                        menu.findItem(R.id.filter_notification_change).setChecked(false);
                        break;
                    case "INCIDENTE":
                        menu.findItem(R.id.filter_notification_incident).setChecked(false);
                        break;
                    case "INFORME":
                        menu.findItem(R.id.filter_notification_warning).setChecked(false);
                        break;
                    default:
                        break;
                }
            }
        }

        Log.d(TAG, "onPrepareOptionsMenu");

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.setActionView(new View(getContext()));

        // Checkable menu items are not toggled by the platform, so the state is flipped here
        // first, and the new state is what gets saved for the matching type.
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }

        switch (item.getItemId()) {

            case R.id.filter_notification_change:
                changeNotificationFilter("MUDANCA", item.isChecked());
                break;
            case R.id.filter_notification_incident:
                changeNotificationFilter("INCIDENTE", item.isChecked());
                break;
            case R.id.filter_notification_warning:
                changeNotificationFilter("INFORME", item.isChecked());
                break;

            default:
                // Items other than the three filters go straight to the superclass, and the list
                // is not redrawn.
                return super.onOptionsItemSelected(item);

        }
        // Redraws from the cache using the filter that was just saved. apply() updates the
        // in-memory preferences at once, so the next read already sees the new set.
        createNotificationRows(getGoviNotificationService().getCachedNotifications());

        Log.d(TAG, "onOptionsItemSelected");

        return super.onOptionsItemSelected(item);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        final View rootView = inflater.inflate(R.layout.home_notification, container, false);

        setHasOptionsMenu(true);

        // Seeds the rows from the cache, unfiltered, so a click has data to index before the first
        // load replaces them.
        setNotificationRows(getGoviNotificationService().getCachedNotifications());

        notificationListView = (ListView) rootView.findViewById(R.id.list_notification);
        notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is valid only while getNotificationRows() is the same list the
                // adapter shows; createNotificationRows sets both from one list.
                Notification notification = getNotificationRows().get(i);
                Intent intent = new Intent(view.getContext(), NotificationDetailActivity.class);
                intent.putExtra("id", notification.getId());
                intent.putExtra("from_main_bottom", true);
                startActivity(intent);
            }
        });

        notificationSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_notification);
        notificationSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notificationSwipeRefresh.setRefreshing(true);
                // The indicator is switched off when the reload finishes, in onPostExecute.
                if (hostActivity != null) {
                    startAsyncTask("New");
                }
            }
        });

        final SearchView searchView = (SearchView) rootView.findViewById(R.id.search_notification);
        // The text field inside the platform SearchView has no public id, so it is looked up by
        // its resource name to change its text color.
        TextView searchTextView = (TextView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        searchTextView.setTextColor(ContextCompat.getColor(hostActivity, R.color.colorPrimaryDark));
        searchView.setQueryHint("Buscar");

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the SearchView itself, and findViewById on a view returns the view when its
                // own id matches, so a click expands the search field.
                final SearchView searchView = (SearchView) v.findViewById(R.id.search_notification);
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query replaces the list with the service's search results, which are
                // then filtered as usual. When nothing matches, the empty view names the term;
                // returning false keeps the SearchView's default submit handling.
                List<Notification> notifications = getGoviNotificationService().searchNotifications(query);
                if (notifications.isEmpty()) {
                    ((TextView) rootView.findViewById(R.id.emptyListView_notification)).setText("Sem resultados para o termo " + query);
                }
                createNotificationRows(notifications);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; a search runs only on submit.
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                if (hostActivity != null) {
                    // Closing the search reloads the newest notifications and puts the waiting
                    // message back in the empty view.
                    startAsyncTask("New");
                }

                ((TextView) rootView.findViewById(R.id.emptyListView_notification)).setText("Aguardando novas mensagens ");
                return false;
            }
        });

        return rootView;

    }

    /**
     * Filters the given list in place, so the caller's list changes too. Expired notifications are
     * deleted from the service and removed from the list, while types missing from the filter are
     * only hidden. A null or empty list skips filtering and becomes the rows as given. The adapter
     * is rebuilt on every call.
     */
    private void createNotificationRows(List<Notification> notifications) {

        if (notifications != null && !notifications.isEmpty()) {

            Iterator<Notification> iterator = notifications.iterator();

            while (iterator.hasNext()) {

                Notification notification = iterator.next();

                if (TimeHelper.isExpired(notification.getExpiresDate())) {

                    getGoviNotificationService().deleteNotification(notification.getId());

                    iterator.remove();

                    continue; //Will jump to next iteration, because there is no reason to check if it's on Notification Filter List
                }

                // Each call reads the filter from the preferences again, once per notification
                // that is not expired.
                if (!isItemInNotificationFilter(notification.getType())) {

                    iterator.remove();

                }
            }

        }

        setNotificationRows(notifications);
        if (hostActivity != null) {
            // The list view is found through the host activity, so a call made while detached, or
            // while the view is not in the activity, updates the rows but sets no adapter.
            notificationListView = (ListView) hostActivity.findViewById(R.id.list_notification);
            NotificationAdapter listAdapter = new NotificationAdapter(getContext(), getNotificationRows());
            if (notificationListView != null) {
                notificationListView.setAdapter(listAdapter);
                notificationListView.setEmptyView(hostActivity.findViewById(R.id.emptyListView_notification));
            }
        }

    }

    public SharedPreferences getSettings() {
        if (settings == null) {
            // Created on first use from hostActivity, so the first call must come while the
            // fragment is attached.
            settings = hostActivity.getSharedPreferences("profile_info", Context.MODE_PRIVATE);
        }
        return settings;
    }


    public GoviNotificationService getGoviNotificationService() {
        if (goviNotificationService == null) {
            // One service per fragment, created on first use and kept across retained
            // configuration changes.
            goviNotificationService = new GoviNotificationService(getContext(), getResources());
        }
        return goviNotificationService;
    }


    public List<Notification> getNotificationRows() {
        return notificationRows;
    }

    public void setNotificationRows(List<Notification> notificationRows) {
        this.notificationRows = notificationRows;
    }


    public Set<String> getNotificationFilter() {
        // When no filter is saved yet, every type in Notification.typeList is allowed, and that
        // set is stored so later reads find it. On a first run, then, every type is shown and
        // every filter item is checked.
        Set<String> filter = getSettings().getStringSet("notification_saved_filter", null);

        if (null == filter) {
            filter = Notification.typeList;

            SharedPreferences.Editor editor = getSettings().edit();
            editor.putStringSet("notification_saved_filter", filter);
            editor.apply();

            Log.d(TAG, "Notification filter saved as " + filter.toString());

        }

        Log.d(TAG, "getNotificationFilter");

        return filter;
    }

    public boolean isItemInNotificationFilter(String type) {
        return getNotificationFilter().contains(type);
    }


    public void changeNotificationFilter(String type, boolean status) {
        // A copy, so neither Notification.typeList nor the set held by the preferences changes.
        Set<String> newFilters = new HashSet<>(getNotificationFilter());
        if (status) {
            newFilters.add(type);
        } else {
            newFilters.remove(type);
        }

        // Removes the key and then puts the new set, applying each edit in turn. For example, if
        // {MUDANCA, INCIDENTE, INFORME} is saved, unchecking INCIDENTE stores {MUDANCA, INFORME}.
        SharedPreferences.Editor editor = getSettings().edit();
        editor.remove("notification_saved_filter").apply();
        editor.putStringSet("notification_saved_filter", newFilters).apply();

        Log.d(TAG, "changeNotificationFilter");
        Log.d(TAG, "Notification filter changed into " + newFilters.toString());
    }


    /**
     * The result field starts as the cached notifications, taken in the constructor on the thread
     * that creates the loader. If the background fetch throws, the field keeps that cached list,
     * and onPostExecute shows it again.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<Notification>> {

        List<Notification> result;

        public AsyncLoader() {
            result = getGoviNotificationService().getCachedNotifications();
        }

        @Override
        protected void onPostExecute(List<Notification> result) {

            super.onPostExecute(result);

            createNotificationRows(result);
            // AsyncTask skips onPostExecute for a cancelled task, so a replaced loader does not
            // stop the indicator; the loader that replaces it does.
            notificationSwipeRefresh.setRefreshing(false);

            Log.d(TAG, this.hashCode() + " - AsyncTask finished");

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            createNotificationRows(result);

            Log.d(TAG, this.hashCode() + " - AsyncTask started");
        }

        @Override
        protected List<Notification> doInBackground(String... flag) {

            try {

                // "New" fetches only new notifications, and any other flag, such as "First",
                // fetches all of them; both are stored in result, and that value is returned.
                if (flag[0].equals("New")) {

                    result = getGoviNotificationService().getNewNotifications();

                } else {

                    result = getGoviNotificationService().getNotifications();

                }

                Log.d(TAG, this.hashCode() + " - AsyncTask running in background");

            } catch (Throwable t) {
                Log.d(TAG, "AsyncLoader Error");
                t.printStackTrace();
            }

            return result;

        }
    }

    public void startAsyncTask(String flag) {
        // At most one loader runs at a time; a running one is cancelled with interruption before
        // the next starts.
        stopAsyncTask();
        taskLoader = new AsyncLoader();
        taskLoader.execute(flag);
    }

    public void stopAsyncTask() {
        // Only a loader in the RUNNING state is cancelled; a finished one needs nothing.
        if ((null != taskLoader) && (taskLoader.getStatus() == AsyncTask.Status.RUNNING)) {
            taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        stopAsyncTask();
        // onDestroy runs before onDetach, so hostActivity is still set here when the receiver is
        // unregistered.
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(updateReceiver);
    }
}
