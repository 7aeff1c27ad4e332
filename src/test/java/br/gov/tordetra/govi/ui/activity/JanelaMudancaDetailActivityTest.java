/*
 * Robolectric tests of the change-window detail screen, opened the way a tap in the home screen's
 * change-window list opens it. openWindow logs in, drives the drawer to that list, clicks the row
 * at a given position, and builds JanelaMudancaDetailActivity from the started intent. It keeps
 * the controller in a field so a test can run the rest of the lifecycle. The screen hosts a
 * dashboard fragment with a pie chart, per-status counts and a RecyclerView of changes, and puts a
 * change's detail fragment in its place when one is tapped. Expected values come from the stub
 * server's janelasMudanca and mudancas records.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.JanelaMudancaDetailFragment;
import br.gov.tordetra.govi.ui.fragment.MudancaDetailFragment;
import br.gov.tordetra.govi.ui.helper.TimeHelper;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import static br.gov.tordetra.govi.stub.GoviStubServer.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JanelaMudancaDetailActivityTest extends GoviTestCase {

    /**
     * Set by each openWindow call; it is only needed where a test drives the lifecycle after
     * opening, as the destroy test does.
     */
    private ActivityController<JanelaMudancaDetailActivity> controller;

    /** Opens the drawer's change windows and taps the window at that position. */
    private JanelaMudancaDetailActivity openWindow(int position) {
        logIn("52998224725");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_janelas_mudanca, 0);
        idle();
        ListView list = home.findViewById(R.id.list_janela_mudanca);
        // The row position is passed both as position and as id, so the handler gets the same
        // number whichever one it reads.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(JanelaMudancaDetailActivity.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(JanelaMudancaDetailActivity.class, opened).setup();
        JanelaMudancaDetailActivity detail = controller.get();
        // Opened from HomeActivity, it is not the task's root.
        shadowOf(detail).setIsTaskRoot(false);
        // Drains the window's load so the dashboard is filled before the test reads it.
        idle();
        return detail;
    }

    private int color(int id) {
        // Resolves a colour resource to its int value, so it can be compared with the colours the
        // chart's slices hold.
        return ContextCompat.getColor(context, id);
    }

    @Test
    public void dashboardCountsTheChangesOfAWindowByStatusInTheChartAndTheList() {
        JanelaMudancaDetailActivity detail = openWindow(1);
        // The expected interval is built from stub window 7's dates, the window the test expects
        // at row 1.
        Map<String, Object> window = stub.find("janelasMudanca", "id", 7);

        assertEquals("Janela de manutenção do datacenter", text(detail, R.id.janelaMudancaDashboardDescricao));
        assertEquals(TimeHelper.dateToString(num(window.get("dataInicio"))) + " - " + TimeHelper.dateToString(num(window.get("dataTermino"))),
                text(detail, R.id.janelaMudancaDashboardIntervalo));
        // The counts 1, 1, 2 and 1 add up to five, matching the five rows the list must hold.
        assertEquals("1", text(detail, R.id.janelaMudancaDashboardValor_NaoIniciada));
        assertEquals("1", text(detail, R.id.janelaMudancaDashboardValor_EmAndamento));
        assertEquals("2", text(detail, R.id.janelaMudancaDashboardValor_Concluida));
        assertEquals("1", text(detail, R.id.janelaMudancaDashboardValor_Cancelada));

        PieChartView chart = detail.findViewById(R.id.janelaMudancaStatusChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.avisoSemGrafico).getVisibility());
        List<String> slices = new ArrayList<>();
        for (SliceValue slice : chart.getPieChartData().getValues()) {
            // Each slice becomes its value cut to an int, then "%", then its colour in hex, so one
            // string checks both share and colour. For example, 1 of 5 changes gives 20 and 2 of 5
            // gives 40.
            slices.add((int) slice.getValue() + "%" + Integer.toHexString(slice.getColor()));
        }
        // The list comparison is ordered, so the slices must come in the order not started, in
        // progress, concluded, cancelled.
        assertEquals(Arrays.asList(
                "20%" + Integer.toHexString(color(R.color.mudancaNaoIniciada)),
                "20%" + Integer.toHexString(color(R.color.mudancaEmAndamento)),
                "40%" + Integer.toHexString(color(R.color.mudancaConcluida)),
                "20%" + Integer.toHexString(color(R.color.mudancaCancelada))), slices);

        RecyclerView changes = detail.findViewById(R.id.recycler_mudancas);
        assertEquals(5, changes.getAdapter().getItemCount());
        // getChildAt(0) is the first row the RecyclerView has laid out, which is why setup and
        // idle must have run first.
        assertEquals("CH000045", ((TextView) changes.getChildAt(0).findViewById(R.id.mudanca_ticketid)).getText().toString());
        assertEquals("Patch do sistema operacional", ((TextView) changes.getChildAt(0).findViewById(R.id.mudanca_resumo)).getText().toString());
    }

    @Test
    public void aWindowWithoutChangesShowsItsNoticeInsteadOfTheChart() {
        JanelaMudancaDetailActivity detail = openWindow(0);

        assertEquals("Janela de rede do fim de semana", text(detail, R.id.janelaMudancaDashboardDescricao));
        // Window 0 has no changes, so the chart is hidden and the notice view is shown instead.
        assertEquals(View.GONE, detail.findViewById(R.id.janelaMudancaStatusChart).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.avisoSemGrafico).getVisibility());
        assertEquals("Não há dados de mudanças.", text(detail, R.id.avisoSemGrafico));
    }

    @Test
    public void aChangeWithoutStatusIsListedAndCountedUnderNoStatus() {
        Map<String, Object> change = stub.find("mudancas", "ticketId", "CH000030");
        // The removed status is kept so the finally block can put it back in the shared stub
        // record for later tests.
        Object status = change.remove("status");
        try {
            JanelaMudancaDetailActivity detail = openWindow(2);

            assertEquals("Janela de atualização de servidores", text(detail, R.id.janelaMudancaDashboardDescricao));
            // With the status removed, the concluded count reads 0 while the change is still
            // listed.
            assertEquals("0", text(detail, R.id.janelaMudancaDashboardValor_Concluida));
            RecyclerView changes = detail.findViewById(R.id.recycler_mudancas);
            assertEquals(1, changes.getAdapter().getItemCount());
            assertEquals("CH000030", ((TextView) changes.getChildAt(0).findViewById(R.id.mudanca_ticketid)).getText().toString());
        } finally {
            change.put("status", status);
        }
    }

    @Test
    public void closingTheDashboardWhileTwoPullsStillLoadDropsBothLoads() throws Exception {
        JanelaMudancaDetailActivity detail = openWindow(1);
        List<Runnable> loads = new ArrayList<>();
        // With loads::add as executor, both refresh loads are queued instead of run, so they are
        // still pending when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        pullToRefresh((SwipeRefreshLayout) detail.findViewById(R.id.swipe_refresh_mudancas));
        pullToRefresh((SwipeRefreshLayout) detail.findViewById(R.id.swipe_refresh_mudancas));

        // Neither load may draw on the closed screen, which has no context left for its colours.
        controller.pause().stop().destroy();
        // The queued loads run only after destroy; the test passes as long as none of them throws.
        for (Runnable load : loads) {
            load.run();
        }
        idle();
    }

    @Test
    public void tappingAChangeShowsItsDetailAndBackReturnsToTheDashboard() {
        JanelaMudancaDetailActivity detail = openWindow(1);
        RecyclerView changes = detail.findViewById(R.id.recycler_mudancas);
        // Sorted by ticket, latest first: CH000042 is the fourth.
        changes.getChildAt(3).findViewById(R.id.mudanca_resumo).performClick();
        // Drains the fragment switch that the tap starts.
        idle();

        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerMudanca) instanceof MudancaDetailFragment);
        Map<String, Object> change = stub.find("mudancas", "ticketId", "CH000042");
        assertEquals("CH000042", text(detail, R.id.janelaMudancaTicketId));
        assertEquals("Em Execução", text(detail, R.id.mudancaStatus));
        assertEquals(TimeHelper.dateToString(num(change.get("dataInicioProgramado"))), text(detail, R.id.mudancaDataInicioProgramado));
        assertEquals(TimeHelper.dateToString(num(change.get("dataTerminoProgramado"))), text(detail, R.id.mudancaDataTerminoProgramado));
        assertEquals("Atualização do banco", text(detail, R.id.mudancaResumo));
        assertEquals("Aplicar patch 12.2", text(detail, R.id.mudancaDescricao));

        // With the change detail shown, back must return to the dashboard instead of finishing the
        // activity, as the isFinishing check confirms.
        detail.onBackPressed();
        idle();

        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerMudanca) instanceof JanelaMudancaDetailFragment);
        // The ticket field of the change detail reads empty once the dashboard is back in the
        // container.
        assertEquals("", text(detail, R.id.janelaMudancaTicketId));
        // The concluded count of 2 shows the dashboard's data again after the swap back.
        assertEquals("2", text(detail, R.id.janelaMudancaDashboardValor_Concluida));
        assertFalse(detail.isFinishing());
    }
}
