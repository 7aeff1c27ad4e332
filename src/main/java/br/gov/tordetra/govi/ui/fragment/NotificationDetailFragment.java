/*
 * Shows one notification's details inside the host activity. onCreate installs a placeholder,
 * takes the notification either from an id in the arguments or by parsing JSON content (saving it
 * when its id is nonzero), and starts a background loader that fetches full details through the
 * service. When the loader finishes it swaps in the result and detaches and reattaches the
 * fragment, so onCreateView refills the activity's header views and the WebView from the new data.
 * A horizontal fling on the detail layout or the WebView replaces this fragment with one for the
 * next or previous notification and adds it to the back stack.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.parser.NotificationParser;
import br.gov.tordetra.govi.service.GoviNotificationService;
import br.gov.tordetra.govi.ui.GoviWebViewClient;
import br.gov.tordetra.govi.ui.helper.BadgeHelper;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationDetailFragment extends Fragment {
	private static final String TAG = NotificationDetailFragment.class.getCanonicalName();

	private Notification notification;
	GoviNotificationService goviNotificationService;
	FragmentActivity hostActivity;
	AsyncLoader taskLoader;
	/**
	 * Static, so it is shared by every instance; each attach overwrites it, and refreshFragment
	 * uses the manager from the most recent attach.
	 */
	private static FragmentManager fragmentManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast assumes the host is a FragmentActivity; any other activity throws
		// ClassCastException here.
		hostActivity = (FragmentActivity) activity;
		fragmentManager = hostActivity.getSupportFragmentManager();
		Log.d(TAG, "onAttach activity");
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity context replaces hostActivity; otherwise the value from an earlier
		// attach is used for the manager lookup below.
		if (context instanceof Activity) {
			hostActivity = (FragmentActivity) context;
		}
		fragmentManager = hostActivity.getSupportFragmentManager();
		Log.d(TAG, "onAttach context");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so goTo and onCreateView, which both dereference hostActivity, need
		// the fragment to be attached.
		hostActivity = null;
		Log.d(TAG, "onDettach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps notification and taskLoader across configuration changes
		// instead of being rebuilt.
		setRetainInstance(true);
		Bundle arguments = getArguments();
		Notification _notification;
		// Placeholder so onCreateView always has a non-null notification to render before the
		// loader delivers the real one.
		setNotification(new Notification("Carregando conteúdo."));
		// getArguments must be non-null; without an "id" entry no loader starts and the badge is
		// not reset.
		if (arguments.get("id") != null) {
			// Only the key's presence is checked, not its value; goTo sets it, and then only the
			// id is known, e.g. putInt 42 gives toString "42" and parseInt 42.
			if (arguments.keySet().contains("from_main_bottom")) {
				_notification = new Notification(Integer.parseInt(arguments.get("id").toString()));
			} else {
				// Otherwise "content" holds a JSON notification, which is parsed here and stored
				// only when it has a nonzero id.
				_notification = NotificationParser.readNotificationDetailJson(arguments.getString("content"));
				if (_notification.getId() != 0) {
					// mantendo nova notificacao
					getGoviNotificationService().insertNotification(_notification);
				}
				Log.d(TAG, "notification received from PUSH saved");
			}
			startAsyncTask(_notification);
			// Opening any notification by id resets the app badge count to 0.
			BadgeHelper.updateBadge(getContext().getApplicationContext(), getResources(), 0);
		}
		// The layout is looked up in the activity, not in this fragment's view; if it is absent,
		// swipes there are not handled.
		LinearLayout mainView = (LinearLayout) hostActivity.findViewById(R.id.main_detail_layout);
		if (mainView != null) {
			mainView.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
				public void onSwipeRight() {
					goTo("previous");
				}

				public void onSwipeLeft() {
					goTo("next");
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_notification_detail, container, false);

		// The header views live in the activity layout and are rewritten on every view build; the
		// icon is shown only for a non-null type, with INCIDENTE giving "I", MUDANCA giving "M"
		// and any other type giving "A".
		TextView txtIcon = (TextView) hostActivity.findViewById(R.id.notificationIcon);
		txtIcon.setVisibility(View.GONE);
		if (getNotification().getType() != null) {
			if (getNotification().getType().equals("INCIDENTE")) {
				txtIcon.setText("I");
				txtIcon.setTextColor(Color.WHITE);
				txtIcon.setBackgroundResource(R.drawable.ic_home_incident_list);
				txtIcon.setVisibility(View.VISIBLE);
			} else if (getNotification().getType().equals("MUDANCA")) {
				txtIcon.setText("M");
				txtIcon.setTextColor(Color.WHITE);
				txtIcon.setBackgroundResource(R.drawable.ic_home_change_list);
				txtIcon.setVisibility(View.VISIBLE);
			} else {
				txtIcon.setText("A");
				txtIcon.setTextColor(Color.WHITE);
				txtIcon.setBackgroundResource(R.drawable.ic_home_warning_list);
				txtIcon.setVisibility(View.VISIBLE);
			}
		}
		TextView txtSubject = (TextView) hostActivity.findViewById(R.id.notificationTitle);
		txtSubject.setText(getNotification().getSubject());
		txtSubject = (TextView) hostActivity.findViewById(R.id.notificationChangeDate);
		txtSubject.setText(TimeHelper.dateToString(getNotification().getChangeDate()));
		txtSubject = (TextView) hostActivity.findViewById(R.id.notificationExpiresDate);
		txtSubject.setText(TimeHelper.dateToString(getNotification().getExpiresDate()));
		txtSubject = (TextView) hostActivity.findViewById(R.id.notificationGroups);
		// The group list is fetched from the service by id on the UI thread each time the view is
		// built.
		txtSubject.setText("Enviado para: " + getGoviNotificationService().getNotificationGroupsList(notification.getId()));

		WebView web = (WebView) view.findViewById(R.id.notificationMessage);
		web.setWebViewClient(new GoviWebViewClient(getResources(), getContext()));

		// Load the notification message from the service
		String notiMessage = getGoviNotificationService().getNotificationMessage(notification.getId());
		// INFORME notifications get a full-width banner image with no body padding and the message
		// in a 10px-padded div; every other type gets 10px padding on the body itself, and the
		// message is inserted as raw HTML.
		if (getNotification().getType() != null && getNotification().isType("INFORME")) {
			// Html css deixando imagem informe com largura completa
			web.loadDataWithBaseURL(null, "<body style=\"margin: 0px; padding: 0px; padding-top: 0px;\"><img src=\"http://www.publisher.example/clientes/imagens/boletins/informegovi.png\" style=\"width: 100%;\" /><div style=\"padding: 10px !important;\">"
					+ notiMessage + "</div>", "text/html", "UTF-8", null);
		} else {
			web.loadDataWithBaseURL(null, "<body style=\"margin: 0px; padding: 10px; padding-top: 0px;\">" + notiMessage,
					"text/html", "UTF-8", null);
		}
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The WebView gets its own swipe listener, so flings over the message also navigate.
		web.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
			public void onSwipeRight() {
				goTo("previous");
			}

			public void onSwipeLeft() {
				goTo("next");
			}
		});

		return view;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public Notification getNotification() {
		return notification;
	}

	public GoviNotificationService getGoviNotificationService() {
		// Created lazily on first use; getContext must be non-null, so this needs the fragment to
		// be attached.
		if (goviNotificationService == null)
			goviNotificationService = new GoviNotificationService(getContext(), getResources());
		return goviNotificationService;
	}

	/**
	 * "next" selects the following notification and any other string the previous one; a null
	 * neighbour means there is nothing to move to and no transaction is made.
	 */
	private void goTo(String destination) {
		Notification destNoti;
		if (destination.equals("next")) {
			destNoti = getGoviNotificationService().getNextNotification(getNotification());
		} else {
			destNoti = getGoviNotificationService().getPreviousNotification(getNotification());
		}
		if (destNoti != null) {
			Bundle args = new Bundle();
			args.putInt("id", destNoti.getId());
			// The flag makes the new fragment's onCreate take the id-only branch and load details
			// through its own loader.
			args.putBoolean("from_main_bottom", true);
			NotificationDetailFragment nextNotification = new NotificationDetailFragment();
			nextNotification.setArguments(args);
			hostActivity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.notification_detail_container, nextNotification).addToBackStack(null).commit();
		}
	}

	/**
	 * Turns touch events into fling callbacks; the two empty hooks at the end are overridden by
	 * the anonymous subclasses in this fragment.
	 */
	private class OnSwipeTouchListener implements View.OnTouchListener {

		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			private static final int SWIPE_DISTANCE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector keep tracking the gesture, so onFling
				// can fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Only mostly-horizontal flings count, e.g. diffX -150, diffY 40 and velocityX
				// -800 pass both 100 thresholds and call onSwipeLeft, which goes to "next".
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
						result = true;
					}
				}
				// Stays false for vertical or short flings, so they are reported as not handled.
				return result;
			}
		}

		public void onSwipeRight() {}

		public void onSwipeLeft() {}
	}

	/*
	 * Detaches and reattaches this fragment so its views are rebuilt
	 */
	public void refreshFragment() {
		if (fragmentManager != null) {
			Log.d(TAG, "stateSaved " + fragmentManager.isStateSaved());
			// commit throws IllegalStateException once state is saved, so that case falls back to
			// commitAllowingStateLoss.
			if (!fragmentManager.isStateSaved()) {
				fragmentManager.beginTransaction().detach(this).attach(this).commit();
				Log.d(TAG, "commit");
			} else {
				fragmentManager.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
				Log.d(TAG, "commitAllowingStateLoss");
			}
		}
	}

	/*
	 * Background process to load notification details
	 */
	private class AsyncLoader extends AsyncTask<String, Void, List<Notification>> {
		/**
		 * Starts empty for each new task, so onPreExecute only swaps the notification if the list
		 * was already filled.
		 */
		List<Notification> result = new ArrayList<Notification>();
		Notification notification;

		public AsyncLoader(Notification notification) {
			this.notification = notification;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!result.isEmpty())
				setNotification(result.get(0));
			Log.d(TAG, this.hashCode() + " - AsyncTask started");
		}

		@Override
		protected List<Notification> doInBackground(String... args) {
			try {
				// Any Throwable is caught and logged; the list then stays empty, onPostExecute
				// keeps the current notification, and it still refreshes.
				result.add(getGoviNotificationService().getDetailsNotification(notification));
				Log.d(TAG, this.hashCode() + " - AsyncTask running in background");
			} catch (Throwable e) {
				Log.d(TAG, "AsyncLoader Error");
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Notification> result) {
			super.onPostExecute(result);
			// This parameter is the same list returned by doInBackground, shadowing the field.
			if (!result.isEmpty()) {
				setNotification(result.get(0));
			}
			// refresh fragment
			refreshFragment();
			Log.d(TAG, this.hashCode() + " - AsyncTask finished");
		}
	}

	public void startAsyncTask(Notification notification) {
		// Cancelling first keeps an older running load from delivering its result; a cancelled
		// AsyncTask skips onPostExecute and so never refreshes.
		stopAsyncTask();
		taskLoader = new AsyncLoader(notification);
		taskLoader.execute();
	}

	public void stopAsyncTask() {
		// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left as it is.
		if (taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
			taskLoader.cancel(true);
			Log.d(TAG, "Asynctask interrupted");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Stopping here prevents a late load from refreshing a fragment that has been destroyed.
		stopAsyncTask();
	}
}
