/*
 * Lists the members of the group named by the host intent's "nome" extra, with a search box to
 * filter them. An AsyncLoader first draws the service's cached list, then fetches a fresh one in
 * the background and draws that. startAsyncTask cancels a running loader before it starts a new
 * one. A search submit replaces the rows with search results, and closing the search restarts the
 * loader to restore the full list.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.service.GoviGroupService;
import br.gov.tordetra.govi.ui.adapter.GroupPersonAdapter;

import java.util.List;

public class GroupPersonFragment extends Fragment {
	
	private static final String TAG = GroupPersonFragment.class.getCanonicalName();

	AsyncLoader taskLoader;
	FragmentActivity hostActivity;
	ListView       groupPersonListView;
	String         groupName;
	GoviGroupService goviGroupService;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostActivity	= (FragmentActivity) activity;
		Log.d(GroupPersonFragment.TAG, "onAttach activity");
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			this.hostActivity	= (FragmentActivity) context;
		}
		Log.d(GroupPersonFragment.TAG, "onAttach context");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so createGroupPersonRows draws nothing when a loader finishes after the fragment
		// has left its activity.
		this.hostActivity = null;
		Log.d(GroupPersonFragment.TAG, "onDettach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is retained across configuration changes, so groupName and the service
		// survive, while this runs again for each new host activity and fills its views.
		setRetainInstance(true);
		// Views are looked up on the host activity, whose content is set by the time this runs.
		Intent  previousIntent = hostActivity.getIntent();
		Bundle  parameter      = previousIntent.getExtras();

		if(parameter.get("nome") != null){
			groupName = parameter.get("nome").toString();
			this.startAsyncTask();
		}

		TextView name = (TextView) hostActivity.findViewById(R.id.group_name);
		name.setText(groupName);

		SearchView searchView = (SearchView) hostActivity.findViewById(R.id.search_group_person);

		// The SearchView's inner text field is found by its platform resource name so that the
		// typed text can be recolored.
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);

		TextView textView = (TextView) searchView.findViewById(searchPlateId);
		textView.setTextColor(ContextCompat.getColor(hostActivity,R.color.colorPrimaryDark));

		searchView.setQueryHint("Buscar");
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// v is the SearchView itself, and findViewById matches a view's own id, so this
			// expands the clicked search box.
			SearchView searchView = (SearchView) v.findViewById(R.id.search_group_person);
			searchView.setIconified(false);
			}
		});

		searchView.setOnQueryTextListener(
				new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						List<String> newPersons = getGoviGroupService().searchGroupPersons(groupName,query);
						// An empty result only changes the empty-view text; the rows are still
						// replaced with the empty list, so the empty view shows that text.
						if(newPersons.isEmpty())
							((TextView) hostActivity.findViewById(R.id.emptyListView_group_person)).setText("Sem resultados para o termo " + query );

						createGroupPersonRows(newPersons);
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						return false;
					}
				}
		);

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Reloads the full member list. Returning false keeps the default close behaviour
				// of clearing and collapsing the field.
				startAsyncTask();
				((TextView) hostActivity.findViewById(R.id.emptyListView_group_person)).setText("Aguardando novas mensagens " );
				return false;
			}
		});
	}
	
	private void createGroupPersonRows(List<String> response) {
		if(hostActivity!=null){
			groupPersonListView  = (ListView) hostActivity.findViewById(R.id.list_group_person);
			GroupPersonAdapter adapter = new GroupPersonAdapter(hostActivity.getApplicationContext(), response);
			groupPersonListView.setAdapter(adapter);
			groupPersonListView.setEmptyView(hostActivity.findViewById(R.id.emptyListView_group_person));
		}
	}

	public GoviGroupService getGoviGroupService() {
		// The service is created on first use and then kept, so the retained instance reuses it
		// across host activities.
		if(goviGroupService == null)
			goviGroupService = new GoviGroupService(getContext(), getResources());

		return goviGroupService;
	}

	public void startAsyncTask() {
		// Cancelling first stops an older fetch from drawing over a newer one, because a cancelled
		// AsyncTask gets onCancelled instead of onPostExecute.
		this.stopAsyncTask();
		this.taskLoader = new AsyncLoader();
		this.taskLoader.execute();
	}

	public void stopAsyncTask() {
		// Only a RUNNING task is cancelled; a task that is still pending or already finished is
		// left alone.
		if (this.taskLoader != null && this.taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
			this.taskLoader.cancel(true);
			Log.d(GroupPersonFragment.TAG, "Asynctask interrupted");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(GroupPersonFragment.TAG, "onDestroy");
		this.stopAsyncTask();
	}

	private class AsyncLoader extends AsyncTask<String, Void, List<String>> {

		List<String> result;

		public AsyncLoader() {
			// This runs on the thread that creates the task, so the cached list is ready for
			// onPreExecute to draw before the fetch starts.
			result = getGoviGroupService().getCachedGroupPersons(groupName);
		}

		@Override
		protected List<String> doInBackground(String... params) {
			try {
				result = getGoviGroupService().getGroupPersons(groupName);
				Log.d(GroupPersonFragment.TAG, this.hashCode() + " - AsyncTask running in background");
			} catch (Throwable e) {
				Log.d(GroupPersonFragment.TAG, "AsyncLoader Error");
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<String> response) {
			super.onPostExecute(response);
			createGroupPersonRows(response);
			Log.d(GroupPersonFragment.TAG, this.hashCode() + " - AsyncTask finished");
		}	

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createGroupPersonRows(result);
			Log.d(GroupPersonFragment.TAG, this.hashCode() + " - AsyncTask started");
		}

	}

}
