/*
 * Shows one incident's details in views that belong to the host activity's layout, then loads the
 * full record in the background and redraws. onCreate builds a starting incident from the
 * arguments, either from a ticket id alone or from a JSON payload that is also saved through the
 * incident service, and hands it to an AsyncLoader. When the loader finishes on the main thread,
 * it stores the loaded incident and refreshFragment detaches and re-attaches the fragment so
 * onCreateView fills the activity's views again. A horizontal swipe on the content asks the
 * service for the neighbouring incident and replaces this fragment with a new one for it, on the
 * back stack. The instance is retained across activity recreation, so hostActivity and
 * fragmentManager are set again on each attach.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.model.IncidentHistory;
import br.gov.tordetra.govi.parser.IncidentParser;
import br.gov.tordetra.govi.service.GoviIncidentService;
import br.gov.tordetra.govi.ui.GoviWebViewClient;
import br.gov.tordetra.govi.ui.activity.IncidentHistoryActivity;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects arguments holding a ticketId key; without it no loader starts and the placeholder
 * incident is what gets shown.
 */
public class IncidentDetailFragment extends Fragment {

    private static final String TAG = IncidentDetailFragment.class.getCanonicalName();

    /**
     * The incident drawn by onCreateView: a placeholder from onCreate until the loader's
     * onPostExecute replaces it.
     */
    private Incident incident;
    /**
     * Built lazily by getGoviIncidentService; every service use in this class goes through that
     * getter.
     */
    private GoviIncidentService goviIncidentService;
    /**
     * Source of every view that onCreateView and goTo touch; onDetach clears it and the next
     * onAttach sets it again.
     */
    FragmentActivity hostActivity;
    /**
     * The manager of the activity this instance attached to last; it survives onDetach.
     */
    private FragmentManager fragmentManager;
    /**
     * The loader started most recently; stopAsyncTask looks only at this one.
     */
    AsyncLoader taskLoader;

    /**
     * Both onAttach overloads store the same two fields, so hostActivity is set whichever one the
     * framework calls; the cast assumes a FragmentActivity host.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (FragmentActivity) activity;
        fragmentManager = hostActivity.getSupportFragmentManager();
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (FragmentActivity) context;
            fragmentManager = hostActivity.getSupportFragmentManager();
        }
        Log.d(TAG, "onAttach context");
    }

    /**
     * Only hostActivity is cleared; refreshFragment relies on isAdded, not on fragmentManager, to
     * skip a detached instance.
     */
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
        Log.d(TAG, "onDettach");
    }

    /**
     * Shared by every clickable part of the history bar; the history screen receives the
     * incident's RI number under the ticketId extra.
     */
    public void onClickHistory(View view){
        Intent i = new Intent(view.getContext(), IncidentHistoryActivity.class);
        i.putExtra("ticketId", getIncident().getRiNumber());
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so a rotation keeps this instance, its incident and its running loader, and
        // reruns only attach, detach and view creation.
        setRetainInstance(true);

        // Obtenção do incidente para abrir
        Bundle bundle = getArguments();

        // Set initial incident state
        Incident tempIncident = new Incident();
        // onCreateView shows this placeholder until the loader's result arrives, and keeps showing
        // it when there is no ticketId.
        tempIncident.setClassification("Carregando incidente.");
        // assigns initial to incident
        this.setIncident(tempIncident);

        if (bundle.get("ticketId") != null) {
            Incident incident;
            // Only the key's presence matters; goTo sets it, so swiped-to incidents start from the
            // ticket id and are filled in by the loader.
            if (bundle.keySet().contains("from_main_bottom")) {
                String ticketId = bundle.get("ticketId").toString();
                incident = new Incident(ticketId);

            } else {
                // Otherwise the incident arrives whole as a JSON string under content and is
                // parsed into an Incident.
                String jsonString = bundle.getString("content");
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);
                incident = IncidentParser.readIncidentJson(jsonObject);

                // Salva o incidente passado pela PUSH
                if (!incident.getRiNumber().isEmpty()) {
                    getGoviIncidentService().insertIncident(incident);
                }
                Log.d(TAG, "incident received from PUSH saved");
            }

            // Both branches end here; the loader fetches details for this starting incident, not
            // for the placeholder in the field.
            startAsyncTask(incident);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        TextView txtAux = null;

        // The layout belongs to the activity, which a rotation or a back to this fragment may have
        // changed, so the swipe handler is set each time the view is made.
        final LinearLayout scvContent = (LinearLayout) hostActivity.findViewById(R.id.main_incdetail_layout);

        // Swiping navigates to the neighbouring incident
        scvContent.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            public void onSwipeRight() {
                goTo("previous");
            }

            public void onSwipeLeft() {
                goTo("next");
            }
        });

        // Each view is looked up in the activity's layout, not in a view inflated by this
        // fragment, so these IDs must exist in the host layout.
        txtAux = (TextView) hostActivity.findViewById(R.id.incidentRi);
        txtAux.setText(getIncident().getRiNumber());

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentChangedDate);
        txtAux.setText(TimeHelper.dateToString(getIncident().getChangedDate()));

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentPostedDate);
        txtAux.setText(TimeHelper.dateToString(getIncident().getPostedDate()));

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentMaximumTime);
        txtAux.setText(getIncident().getMaximumTimeFormatted());

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentConsumedTime);
        txtAux.setText(getIncident().getConsumedTimeFormatted());

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentStatus);
        txtAux.setText(getIncident().getStatus());

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentAffectedic);
        txtAux.setText(getIncident().getAffectedIc());

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentClassification);
        txtAux.setText(getIncident().getClassification());

        txtAux = (TextView) hostActivity.findViewById(R.id.incidentGroups);
        // The groups come from the service by RI number and follow a fixed label.
        txtAux.setText("Enviado para: " + getGoviIncidentService().getIncidentGroupsList(getIncident().getRiNumber()));

        WebView webViewAux = (WebView) hostActivity.findViewById(R.id.incidentDemand);
        webViewAux.setWebViewClient(new GoviWebViewClient(this.getResources(), getContext()));

        // The demand is added as raw HTML after the opening body tag that sets the margins, and
        // given as it is, not as a URL, so a "%" or "#" in it is kept.
        String htmlContent = "<body style=\"margin: 0; padding: 0; padding-top: 5px;\">" + getIncident().getDemand();
        webViewAux.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        webViewAux.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Turn off hardware acceleration
        webViewAux.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        LinearLayout step = (LinearLayout) hostActivity.findViewById(R.id.incident_history_bar);

        // A null or empty history list takes the else branch.
        if (getIncident().getHistory() != null && !getIncident().getHistory().isEmpty()) {

            // Obtenção do primeiro historico de incidente a ser exibido
            IncidentHistory history = getIncident().getHistory().get(0);

            // The bar, header, group and detail each open the full history; the posted date is
            // display only.
            step.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHistory(v);
                }
            });

            txtAux = (TextView) hostActivity.findViewById(R.id.incident_history_posteddate);
            txtAux.setText(TimeHelper.dateToString(history.getPostedDate()));

            LinearLayout stepHeader = (LinearLayout) hostActivity.findViewById(R.id.history_header);
            stepHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHistory(v);
                }
            });

            txtAux = (TextView) hostActivity.findViewById(R.id.incident_history_group);
            txtAux.setText(history.getOwnerGroup());
            txtAux.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHistory(v);
                }
            });

            txtAux = (TextView) hostActivity.findViewById(R.id.incident_history_detail);
            String text = history.getDetail();
            // Cut to at most 70 characters and always followed by an ellipsis: 100 characters
            // become 70 plus "..." (73), while 20 stay 20 and still get "..." (23).
            text = text.substring(0, Math.min(text.length(), 70)) + "...";
            txtAux.setText(text);
            txtAux.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickHistory(v);
                }
            });
        } else {
            // With no history the bar shows no date or group, the no-history text and no click
            // handlers: the activity's views keep those of an incident swiped away from, so they are
            // dropped here. The detail text is centered.
            for (int id : new int[]{R.id.incident_history_bar, R.id.history_header, R.id.incident_history_group, R.id.incident_history_detail}) {
                // setOnClickListener makes a view clickable even when given null, so
                // setClickable(false) has to come after it.
                hostActivity.findViewById(id).setOnClickListener(null);
                hostActivity.findViewById(id).setClickable(false);
            }
            ((TextView) hostActivity.findViewById(R.id.incident_history_posteddate)).setText(null);
            ((TextView) hostActivity.findViewById(R.id.incident_history_group)).setText(null);
            txtAux = (TextView) hostActivity.findViewById(R.id.incident_history_detail);
            txtAux.setText(R.string.incident_no_history);
            // setTextAlignment exists from API 17; on older versions the detail keeps its layout's
            // alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                txtAux.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }

        }

        // The base Fragment returns null here, so this fragment adds no view of its own and only
        // fills the activity's.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Incident getIncident() {
        return incident;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    /**
     * Created on the first call with the current context and resources, which needs the fragment
     * attached; later calls reuse the same instance.
     */
    public GoviIncidentService getGoviIncidentService() {
        if (this.goviIncidentService == null) {
            this.goviIncidentService = new GoviIncidentService(getContext(), getResources());
        }
        return this.goviIncidentService;
    }

    /**
     * Any side other than "next" means previous. A null from the service means no neighbour, and
     * the screen is left unchanged.
     */
    private void goTo(String side) {

        Incident newIncident;
        if (side.equals("next")) {
            newIncident = getGoviIncidentService().getNextIncident(getIncident());
        } else {
            newIncident = getGoviIncidentService().getPreviousIncident(getIncident());
        }
        if (newIncident != null) {

            Bundle bundle = new Bundle();
            // from_main_bottom makes the new fragment's onCreate build its incident from this
            // ticket id alone.
            bundle.putString("ticketId", newIncident.getRiNumber());
            bundle.putBoolean("from_main_bottom", true);
            IncidentDetailFragment incidentDetailFragment = new IncidentDetailFragment();
            incidentDetailFragment.setArguments(bundle);

            // Because of addToBackStack, Back returns to this fragment, which then redraws its own
            // incident.
            hostActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.incident_detail_container, incidentDetailFragment)
                .addToBackStack(null)
                .commit();
        }
    }

    /**
     * Detach then attach forces onCreateView to run again with the current incident. A fragment
     * replaced by a swipe is left alone: it shows its incident when it comes back.
     */
    public void refreshFragment() {
        if (fragmentManager != null && isAdded()) {
            Log.d(TAG, "stateSaved " + fragmentManager.isStateSaved());
            // commit after the state is saved throws IllegalStateException, so that case falls
            // back to commitAllowingStateLoss.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.beginTransaction().detach(IncidentDetailFragment.this).attach(IncidentDetailFragment.this).commit();
                Log.d(TAG, "commit");
            } else {
                fragmentManager.beginTransaction().detach(IncidentDetailFragment.this).attach(IncidentDetailFragment.this).commitAllowingStateLoss();
                Log.d(TAG, "commitAllowingStateLoss");
            }
        }
    }

    /**
     * A new AsyncTask is made per call, because one instance can execute only once.
     */
    public void startAsyncTask(Incident incident) {
        taskLoader = new AsyncLoader(incident);
        taskLoader.execute();
    }

    public void stopAsyncTask() {
        // Only a running task is cancelled; a pending or finished one is left as is. A cancelled
        // task calls onCancelled instead of onPostExecute, so no refresh follows.
        if (taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
            // cancela a tarefa solicitando interrupção de thread
            taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // With the retained instance, this runs only when the fragment is finally destroyed, not
        // on a rotation.
        stopAsyncTask();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker; the
     * String parameters are not used.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<Incident>> {

        /**
         * The list that doInBackground fills and returns; each new loader starts with it empty.
         */
        List<Incident> result = new ArrayList<>();
        Incident incident;

        public AsyncLoader(Incident incident) {
            this.incident = incident;
        }

        /**
         * result is this loader's own list. When the fetch failed it holds an empty Incident, whose
         * defaults tell of the failure.
         */
        protected void onPostExecute(List<Incident> result) {
            super.onPostExecute(result);
            if (!result.isEmpty()) {
                IncidentDetailFragment.this.setIncident(result.get(0));
            }
            // Runs even when the list is empty, so the view is redrawn with whatever incident is
            // stored.
            IncidentDetailFragment.this.refreshFragment();
            Log.d(TAG, hashCode() + " - AsyncTask finished");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!result.isEmpty()) {
                IncidentDetailFragment.this.setIncident(result.get(0));
            }
            Log.d(TAG, hashCode() + " - AsyncTask started");
        }

        @Override
        protected List<Incident> doInBackground(String... arg0) {
            try {
                // getGoviIncidentService runs on the worker thread here and builds the service if
                // no earlier call did.
                result.add(IncidentDetailFragment.this.getGoviIncidentService().getDetailsIncident(incident));
                Log.d(TAG, hashCode() + " - AsyncTask running in background");
            } catch (Throwable e) {
                Log.d(TAG, "AsyncLoader Error");
                e.printStackTrace();
                // Any Throwable, errors included, still yields one entry, so onPostExecute has an
                // incident to show.
                result.add(new Incident());
            }
            return result;
        }

    }

    /**
     * Forwards touches to a GestureDetector; returning its result means a touch counts as handled
     * only when the listener below returns true.
     */
    private class OnSwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            return gestureDetector.onTouchEvent(motionEvent);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Both are in pixels: distance moved, and pixels per second.
             */
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the following moves coming to the detector;
                // without it onFling would not fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Horizontal only when X moved more than Y. Example: e1 at x=300 and e2 at x=150,
                // with a y change of 30 and velocityX of -400, give diffX -150; 150>30, 150>100
                // and 400>100, so onSwipeLeft runs goTo("next").
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // A positive diffX means the finger moved right, which onCreateView maps
                        // to "previous".
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                }
                // Vertical, short or slow flings return false and are not treated as swipes.
                return false;
            }
        }

        /**
         * These are empty defaults; the anonymous subclass in onCreateView overrides both.
         */
        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }
    }
}
