/*
 * Shows one change window: its description and interval from the fragment arguments, the count of
 * changes in each of four statuses, a pie chart of those statuses as percentages, and a
 * swipe-to-refresh list of the changes. onCreate reads the arguments, and onCreateView binds the
 * views, draws a placeholder chart and starts an AsyncLoader. The loader fetches the changes off
 * the UI thread through the service, then on the UI thread hands them to createMudancaRows. That
 * method recounts the statuses, rebuilds the slices and replaces the list adapter. startAsyncTask
 * cancels a running load before it starts another, and onDestroy cancels any load still running.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Mudanca;
import br.gov.tordetra.govi.service.GoviJanelaMudancaService;
import br.gov.tordetra.govi.ui.adapter.MudancaAdapter;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

public class JanelaMudancaDetailFragment extends Fragment {
    private static final String TAG = JanelaMudancaDetailFragment.class.getCanonicalName();

    /**
     * The most recent task, assigned by startAsyncTask and checked by stopAsyncTask before it
     * cancels.
     */
    AsyncLoader taskLoader;
    /**
     * Set in onAttach and cleared in onDetach; the refresh listener starts a load only while this
     * is non-null.
     */
    FragmentActivity hostActivity;

    PieChartView janelaMudancaStatusChartView;
    /**
     * Slice list that createMudancaRows clears and refills on each load before passing it to
     * setValues.
     */
    List<SliceValue> pieData = new ArrayList<>();
    PieChartData pieChartData = new PieChartData(pieData);

    TextView naoIniciadaView;
    TextView emAndamentoView;
    TextView concluidaView;
    TextView canceladaView;
    TextView mudancaAvisoSemGraficoView;
    TextView recyclerMudancasEmpty;

    RecyclerView mudancaRecyclerView;
    MudancaAdapter mudancaAdapter;

    NestedScrollView scrollview;
    NestedScrollView scrollview1;
    SwipeRefreshLayout mudancasSwipeRefresh;

    private List<Mudanca> mudancaRows;
    private GoviJanelaMudancaService goviJanelaMudancaService;

    /**
     * Keeps its default of 0 when the arguments have no "id"; it is the id sent to the service.
     */
    int janelaMudancaId = 0;
    String janelaMudancaDescricao = "";
    String janelaMudancaIntervalo = "";

    /**
     * Per-status counters, reset to zero and recounted from the whole list on every
     * createMudancaRows call.
     */
    int mudancasNaoIniciada = 0;
    int mudancasEmAndamento = 0;
    int mudancasConcluida = 0;
    int mudancasCancelada = 0;

    /**
     * Whole-number percentages, truncated by integer division: 1 change of 3 gives 33, so three
     * equal groups add up to 99 and not 100.
     */
    int pctMudancasNaoIniciada = 0;
    int pctMudancasEmAndamento = 0;
    int pctMudancasConcluida = 0;
    int pctMudancasCancelada = 0;

    /**
     * These hold color resource ids, not colors; ContextCompat.getColor resolves them when the
     * slices are built.
     */
    int corNaoIniciada = R.color.mudancaNaoIniciada;
    int corEmAndamento = R.color.mudancaEmAndamento;
    int corConcluida = R.color.mudancaConcluida;
    int corCancelada = R.color.mudancaCancelada;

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
        if (context instanceof Activity){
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained across configuration changes, the fields (counts, rows, task)
        // survive while onCreateView rebinds fresh views.
        setRetainInstance(true);
        // getArguments must not be null here. Each key is optional, and a missing key leaves its
        // field default.
        Bundle bundle = getArguments();

        if (bundle.get("id")!=null)
            janelaMudancaId = bundle.getInt("id");
        if (bundle.get("descricao")!=null)
            janelaMudancaDescricao = bundle.getString("descricao");
        if (bundle.get("intervalo")!=null)
            janelaMudancaIntervalo = bundle.getString("intervalo");
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_janela_mudanca_detail, container, false);

        // An empty list is set first so the adapter created below has a list to show until a load
        // replaces it.
        setMudancaRows(new ArrayList<Mudanca>());

        mudancaAvisoSemGraficoView = view.findViewById(R.id.avisoSemGrafico);
        recyclerMudancasEmpty = view.findViewById(R.id.recycler_mudancas_empty);

        // lookup the recyclerview in fragment layout
        mudancaRecyclerView = view.findViewById(R.id.recycler_mudancas);
        // setup vertical layout manager for the recyclerview
        mudancaRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // pass the data to the adapter
        mudancaAdapter = new MudancaAdapter(getContext(), getMudancaRows());
        // attach the adapter to the recyclerview
        mudancaRecyclerView.setAdapter(mudancaAdapter);

        mudancasSwipeRefresh = view.findViewById(R.id.swipe_refresh_mudancas);
        mudancasSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A load starts only while attached to an activity. The indicator is cleared when
                // the task finishes, in onPostExecute.
                mudancasSwipeRefresh.setRefreshing(true);
                if (hostActivity != null){
                    startAsyncTask(janelaMudancaId);
                }
            }
        });

        janelaMudancaStatusChartView = view.findViewById(R.id.janelaMudancaStatusChart);

        TextView mudancaDescricaoView = view.findViewById(R.id.janelaMudancaDashboardDescricao);
        TextView mudancaIntervaloView = view.findViewById(R.id.janelaMudancaDashboardIntervalo);

        concluidaView = view.findViewById(R.id.janelaMudancaDashboardValor_Concluida);
        naoIniciadaView = view.findViewById(R.id.janelaMudancaDashboardValor_NaoIniciada);
        emAndamentoView = view.findViewById(R.id.janelaMudancaDashboardValor_EmAndamento);
        canceladaView = view.findViewById(R.id.janelaMudancaDashboardValor_Cancelada);

        mudancaDescricaoView.setText(janelaMudancaDescricao);
        mudancaIntervaloView.setText(janelaMudancaIntervalo);

        // The fields show zero on first creation; on a view recreated for a retained instance they
        // show the last counts.
        naoIniciadaView.setText(String.valueOf(mudancasNaoIniciada));
        emAndamentoView.setText(String.valueOf(mudancasEmAndamento));
        concluidaView.setText(String.valueOf(mudancasConcluida));
        canceladaView.setText(String.valueOf(mudancasCancelada));

        pieChartData.setHasCenterCircle(true).setCenterText1("Status").setCenterText1FontSize(20)
                .setCenterText1Color(Color.parseColor("#0097A7"));

        // getColor returns an ARGB int, and toHexString with "#" makes a string parseColor
        // accepts: 0xFF0097A7 becomes "#ff0097a7" and parses back to the same color.
        String intColorNaoIniciada = Integer.toHexString(ContextCompat.getColor(getContext(), corNaoIniciada));
        String intColorConcluida = Integer.toHexString(ContextCompat.getColor(getContext(), corConcluida));

        String hexColorNaoIniciada = "#"+intColorNaoIniciada;
        String hexColorConcluida = "#"+intColorConcluida;

        // Placeholder slices of 0 and 100 fill the ring with the Concluida color until real data
        // arrives.
        pieData.add(new SliceValue(0, Color.parseColor(hexColorNaoIniciada)));
        pieData.add(new SliceValue(100, Color.parseColor(hexColorConcluida)));

        janelaMudancaStatusChartView.setChartRotationEnabled(false);
        janelaMudancaStatusChartView.setPieChartData(pieChartData);

        // Every view creation starts a new load; startAsyncTask cancels any load still running.
        startAsyncTask(janelaMudancaId);
        changeDisplayRecyclerView();


    return view;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void changeDisplayRecyclerView() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point size = new Point();
        if (display != null){
            display.getRealSize(size);
            // getSize runs last and overwrites the values from getRealSize, so the height used is
            // the one getSize reports.
            display.getSize(size);
        }
        int height = size.y;
        // Skipped if the refresh layout is not bound yet or if the height came back as zero.
        if (mudancasSwipeRefresh!=null && height > 0) {
            mudancasSwipeRefresh.setMinimumHeight((int) (height * 0.77));
            mudancaRecyclerView.setMinimumHeight((int) (height * 0.77));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void createMudancaRows(List<Mudanca> mudancas){
        setMudancaRows(mudancas);
        mudancasNaoIniciada = 0;
        mudancasEmAndamento = 0;
        mudancasConcluida = 0;
        mudancasCancelada = 0;

        for (Mudanca mudanca : getMudancaRows()){
            // A status that matches none of these cases raises no counter but still counts in the
            // list size, so the percentages then add up to less than 100.
            switch (mudanca.getCategoriaStatus()){
                case NAOINICIADA: mudancasNaoIniciada++; break;
                case EMANDAMENTO: mudancasEmAndamento++; break;
                case CONCLUIDA: mudancasConcluida++; break;
                case CANCELADA: mudancasCancelada++; break;
            }
        }

        String intColorNaoIniciada = Integer.toHexString(ContextCompat.getColor(getContext(), corNaoIniciada));
        String intColorEmAndamento = Integer.toHexString(ContextCompat.getColor(getContext(), corEmAndamento));
        String intColorConcluida = Integer.toHexString(ContextCompat.getColor(getContext(), corConcluida));
        String intColorCancelada = Integer.toHexString(ContextCompat.getColor(getContext(), corCancelada));

        String hexColorNaoIniciada = "#"+intColorNaoIniciada;
        String hexColorEmAndamento = "#"+intColorEmAndamento;
        String hexColorConcluida = "#"+intColorConcluida;
        String hexColorCancelada = "#"+intColorCancelada;

        // Cleared first so no slice from an earlier load is left in the chart.
        pieData.clear();

        // For 2 not-started changes out of 7, 200 / 7 gives 28. A status whose share truncates to
        // 0 gets no slice, though its count text still shows it.
        this.pctMudancasNaoIniciada = mudancasNaoIniciada * 100 / this.getMudancaRows().size();
        if (this.pctMudancasNaoIniciada > 0) {
            pieData.add(new SliceValue(this.pctMudancasNaoIniciada, Color.parseColor(hexColorNaoIniciada)));
        }

        this.pctMudancasEmAndamento = mudancasEmAndamento * 100 / this.getMudancaRows().size();
        if (this.pctMudancasEmAndamento > 0) {
            pieData.add(new SliceValue(this.pctMudancasEmAndamento, Color.parseColor(hexColorEmAndamento)));
        }

        this.pctMudancasConcluida = mudancasConcluida * 100 / this.getMudancaRows().size();
        if (this.pctMudancasConcluida > 0) {
            pieData.add(new SliceValue(this.pctMudancasConcluida, Color.parseColor(hexColorConcluida)));
        }

        this.pctMudancasCancelada = mudancasCancelada * 100 / this.getMudancaRows().size();
        if (this.pctMudancasCancelada > 0) {
            pieData.add(new SliceValue(this.pctMudancasCancelada, Color.parseColor(hexColorCancelada)));
        }

        // Assigning the values and the data again makes the chart view show the rebuilt slices.
        pieChartData.setValues(pieData);
        janelaMudancaStatusChartView.setPieChartData(pieChartData);

        // All four count views must be bound before their texts are updated.
        if (naoIniciadaView != null &&
                emAndamentoView != null &&
                concluidaView != null &&
                canceladaView !=  null)
        {
            naoIniciadaView.setText(String.valueOf(mudancasNaoIniciada));
            emAndamentoView.setText(String.valueOf(mudancasEmAndamento));
            concluidaView.setText(String.valueOf(mudancasConcluida));
            canceladaView.setText(String.valueOf(mudancasCancelada));
        }

        // A new adapter is built on the new list instead of notifying the old one, which still
        // points at the previous list.
        mudancaAdapter = new MudancaAdapter(getContext(), this.getMudancaRows());
        mudancaRecyclerView.setAdapter(mudancaAdapter);

        changeDisplayRecyclerView();
    }

    public List<Mudanca> getMudancaRows() {
        return mudancaRows;
    }

    public void setMudancaRows(List<Mudanca> mudancaRows) {
        // This only replaces the reference; the list view changes only when an adapter is built on
        // the new list.
        this.mudancaRows = mudancaRows;
    }

    public GoviJanelaMudancaService getGoviJanelaMudancaService() {
        // Created on first use, which is normally inside doInBackground on a worker thread. It
        // needs the fragment's context and resources at that moment.
        if (goviJanelaMudancaService == null){
            goviJanelaMudancaService = new GoviJanelaMudancaService(this.getContext(), this.getResources());
        }
        return goviJanelaMudancaService;
    }

    /**
     * Each call cancels the task before and then creates and runs a new one, so taskLoader refers
     * to the only task that can still post its result.
     */
    public void startAsyncTask(int janelaId){
        stopAsyncTask();
        // A new AsyncTask is built each time because an AsyncTask instance can execute only once.
        taskLoader = new AsyncLoader(janelaId);
        taskLoader.execute();
    }

    public void stopAsyncTask(){
        // Only a RUNNING task is cancelled. cancel(true) interrupts its worker thread, and a
        // cancelled task gets onCancelled instead of onPostExecute, so its result is never shown.
        if (taskLoader != null && taskLoader.getStatus()== AsyncTask.Status.RUNNING) {
            taskLoader.cancel(true);
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancelling here keeps a late result from touching the views of a destroyed fragment.
        stopAsyncTask();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and update the fragment's views;
     * doInBackground only calls the service. As an inner class it reads and writes the fragment's
     * fields directly.
     */
    private class AsyncLoader extends AsyncTask<String, Void, List<Mudanca>> {

        /**
         * Starts empty, so a fetch that throws returns an empty list and leads to the no-data
         * notice.
         */
        List<Mudanca> result = new ArrayList<>();
        /**
         * Shadows the fragment field; it keeps the id the task was started with, even if the
         * fragment's value changes later.
         */
        int janelaMudancaId = 0;

        public AsyncLoader(int janelaId){
            janelaMudancaId = janelaId;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        protected void onPostExecute(List<Mudanca> mudancas) {
            super.onPostExecute(mudancas);
            if (!mudancas.isEmpty()){
                createMudancaRows(mudancas);
                showJanelaMudancaChart();
            } else {
                // views may only be touched on the UI thread
                setAvisoNaoHaDados();
            }
            // The refresh indicator is cleared in both branches, whether or not data came back.
            mudancasSwipeRefresh.setRefreshing(false);
            Log.d(TAG, this.hashCode() + " - AsyncTask finished");
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        protected void onPreExecute() {
            super.onPreExecute();
            // The notice reads "fetching" and the chart is hidden until a result arrives.
            setAvisoBuscandoDados();
            hideJanelaMudancaChart();
            if (!result.isEmpty()) {
                createMudancaRows(result);
                showJanelaMudancaChart();
            }
            Log.d(TAG, this.hashCode() + " - AsyncTask started");
        }

        @Override
        protected List<Mudanca> doInBackground(String... empty) {
            try {
                // Any Throwable is caught and logged, and the empty initial result is returned
                // instead.
                result = getGoviJanelaMudancaService().getMudancas(janelaMudancaId);
                Log.d(TAG, this.hashCode() + " - AsyncTask running in background");
            } catch (Throwable e) {
                Log.d(TAG, "AsyncLoader Error");
                e.printStackTrace();
            }

            return result;
        }

    }

    public void showJanelaMudancaChart(){
        // Hides the notice and the empty-list text and shows the chart. Like the other view
        // helpers, it needs the views bound in onCreateView.
        mudancaAvisoSemGraficoView.setVisibility(View.GONE);
        recyclerMudancasEmpty.setVisibility(View.GONE);
        janelaMudancaStatusChartView.setVisibility(View.VISIBLE);
    }

    public void hideJanelaMudancaChart(){
        // Shows the notice and the empty-list text and hides the chart, the reverse of
        // showJanelaMudancaChart.
        mudancaAvisoSemGraficoView.setVisibility(View.VISIBLE);
        recyclerMudancasEmpty.setVisibility(View.VISIBLE);
        janelaMudancaStatusChartView.setVisibility(View.GONE);
    }

    public void setAvisoNaoHaDados(){
        // Changes only the notice text; its visibility is set by hideJanelaMudancaChart and
        // showJanelaMudancaChart.
        mudancaAvisoSemGraficoView.setText("Não há dados de mudanças.");
    }

    public void setAvisoBuscandoDados(){
        mudancaAvisoSemGraficoView.setText("Obtendo dados do GOVI.");
    }
}
