/*
 * Robolectric tests of the incident detail screen, reached in two ways. One is the way a tap on
 * the home screen's incidents list reaches it; the other is an intent shaped like a push
 * notification's. tapNewestIncident builds a HomeActivity, switches it to incidents, clicks row 0
 * and returns the intent that click started; the tests then build IncidentDetailActivity from it
 * and read its views through text. swipe fakes a sideways gesture, and the expected neighbours
 * follow from the list being ordered newest first. One test redirects ShadowPausedAsyncTask to a
 * list so it can choose when a load runs.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.IncidentFragment;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import static br.gov.tordetra.govi.stub.GoviStubServer.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncidentDetailActivityTest extends GoviTestCase {

    /** Flings the detail sideways: toRight true moves the finger from left to right. */
    private static void swipe(IncidentDetailActivity detail, boolean toRight) {
        // The events go to the detail's root layout, so that layout or its parents must be what
        // reacts to the gesture.
        View content = detail.findViewById(R.id.main_incdetail_layout);
        // All three events share one down time, and the finger crosses 600 pixels at a fixed y of
        // 300 within 100 ms. For example, a rightward swipe goes from 50 through 350 to 650.
        long down = SystemClock.uptimeMillis();
        float from = toRight ? 50 : 650;
        float to = toRight ? 650 : 50;
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 300, 0));
        // A single MOVE at the midpoint, (from + to) / 2, gives the gesture a path between the
        // DOWN and the UP.
        content.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, to, 300, 0));
        // Lets the load of the neighbouring incident that the swipe triggers finish before the
        // caller reads the views.
        idle();
    }

    /** Opens the drawer's incidents and taps the first (newest) one. */
    static IncidentDetailActivity openNewestIncident() {
        // setup runs create, start and resume with the tapped row's intent, as if the system had
        // launched it.
        IncidentDetailActivity detail = Robolectric.buildActivity(IncidentDetailActivity.class, tapNewestIncident()).setup().get();
        idle();
        return detail;
    }

    /** The intent that a tap on the newest incident of the drawer's incidents starts. */
    private static Intent tapNewestIncident() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_incidents, 0);
        // Drains the load of the incidents list, since the list adapter must have rows before one
        // can be clicked.
        idle();
        ListView list = home.findViewById(R.id.list_incident);
        // performItemClick needs a row view; getView(0, null, list) inflates a fresh one for
        // position 0, which is the newest incident.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // getNextStartedActivity takes the intent the click started, so it can be handed to a new
        // activity instead of being run by the system.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(IncidentDetailActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** The intent with which a push of the new incident RI000120 opens it. */
    private Intent pushedIncident() {
        // Creation is now and validity is now plus 3,600,000 ms, one hour later, so the pushed
        // incident is current whenever the test runs.
        long now = System.currentTimeMillis();
        // The content extra carries the incident as JSON, and the push test reads its titulo back
        // as the classification. The from_push_router extra marks the push path that the back test
        // depends on.
        return new Intent(context, IncidentDetailActivity.class)
                .putExtra("ticketId", "RI000120")
                .putExtra("content", "{\"ticketId\":\"RI000120\",\"titulo\":\"Falha no VPN\",\"descricao\":\"<p>VPN caiu</p>\","
                        + "\"status\":\"Encaminhado\",\"dataCriacao\":" + now + ",\"dataValidade\":" + (now + 3600000) + "}")
                .putExtra("from_push_router", true);
    }

    @Test
    public void showsTheTappedIncidentAndSwipesToTheNextAndPreviousOne() {
        logIn("52998224725");
        IncidentDetailActivity detail = openNewestIncident();

        // The stub record supplies the raw dates, so the expected date strings are formatted with
        // the same TimeHelper the screen uses instead of being fixed.
        Map<String, Object> incident = stub.find("incidentes", "ticketId", "RI000103");
        assertEquals("RI000103", text(detail, R.id.incidentRi));
        assertEquals("Indisponibilidade do Portal", text(detail, R.id.incidentClassification));
        assertEquals("Em Atendimento", text(detail, R.id.incidentStatus));
        assertEquals("Servidor APP01", text(detail, R.id.incidentAffectedic));
        assertEquals(TimeHelper.dateToString(num(incident.get("dataCriacao"))), text(detail, R.id.incidentPostedDate));
        assertEquals(TimeHelper.dateToString(num(incident.get("dataAlteracao"))), text(detail, R.id.incidentChangedDate));
        assertEquals("240 minutos", text(detail, R.id.incidentMaximumTime));
        assertEquals("1:2:5", text(detail, R.id.incidentConsumedTime));
        String groups = text(detail, R.id.incidentGroups);
        // Either order of the two groups is accepted, so the order in which the screen joins them
        // is not relied on.
        assertTrue(groups, groups.equals("Enviado para: Infraestrutura, Redes") || groups.equals("Enviado para: Redes, Infraestrutura"));
        WebView demand = detail.findViewById(R.id.incidentDemand);
        // Given as it is, not as a URL: its "%" and "#" are kept.
        assertTrue(shadowOf(demand).getLastLoadDataWithBaseURL().data.contains("<p>Portal <b>fora do ar</b> desde as 8h, 100% dos acessos da sala #2</p>"));
        // The rich-text marker of the server's text is not kept.
        assertFalse(shadowOf(demand).getLastLoadDataWithBaseURL().data.contains("<!-- RICH TEXT -->"));

        // The list runs newest first: the next incident is the older one.
        swipe(detail, false);
        // Swiping leftwards, with the finger moving right to left, moves to RI000102, the older
        // neighbour.
        assertEquals("RI000102", text(detail, R.id.incidentRi));
        assertEquals("Aguardando Cliente", text(detail, R.id.incidentStatus));
        // RI000102 has no history: the bar drops RI000103's entry and a tap on it opens nothing.
        assertEquals("", text(detail, R.id.incident_history_posteddate));
        assertEquals("", text(detail, R.id.incident_history_group));
        assertEquals("Sem histórico", text(detail, R.id.incident_history_detail));
        // Each of the four views of the history bar is tapped in turn, since any one of them could
        // carry the click handler.
        for (int id : new int[]{R.id.incident_history_bar, R.id.history_header, R.id.incident_history_group, R.id.incident_history_detail}) {
            detail.findViewById(id).performClick();
        }
        // Null means none of the four taps started an activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Swiping the other way returns to the newer incident, RI000103.
        swipe(detail, true);
        assertEquals("RI000103", text(detail, R.id.incidentRi));
    }

    @Test
    public void aRotatedIncidentStillSwipesToTheNextOne() {
        logIn("52998224725");
        // Unlike openNewestIncident, this keeps the controller so the test can recreate the
        // activity.
        ActivityController<IncidentDetailActivity> controller = Robolectric.buildActivity(IncidentDetailActivity.class, tapNewestIncident()).setup();
        idle();

        // recreate builds a new instance from the same intent; the swipe afterwards checks that
        // the new instance still finds the older neighbour.
        controller.recreate();
        idle();
        swipe(controller.get(), false);
        assertEquals("RI000102", text(controller.get(), R.id.incidentRi));
    }

    @Test
    public void anIncidentThatLoadedBehindAPushOpenedOneStillSwipesWhenBackOnIt() {
        logIn("52998224725");
        Intent opened = tapNewestIncident();
        List<Runnable> loads = new ArrayList<>();
        // With loads::add as executor, each AsyncTask's work is queued instead of run, so the
        // first screen's load stays pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<IncidentDetailActivity> first = Robolectric.buildActivity(IncidentDetailActivity.class, opened).setup();
        // The newest incident is still loading when a pushed incident opens on top of it.
        first.pause().stop();
        // The pushed screen is built while the first one is stopped, as a notification tap would
        // open it on top.
        ActivityController<IncidentDetailActivity> pushed = Robolectric.buildActivity(IncidentDetailActivity.class, pushedIncident()).setup();
        // loads.get(0) is the work queued first, during the first screen's setup; it now completes
        // while the pushed screen is in front.
        loads.get(0).run();
        idle();
        // The pushed screen is fully destroyed before the first one restarts, as happens when back
        // leaves it.
        pushed.pause().stop().destroy();
        first.restart().resume();
        idle();
        // The late load still filled the first screen, which was stopped when it arrived.
        assertEquals("RI000103", text(first.get(), R.id.incidentRi));

        // A direct executor makes later tasks run at once, so the swipe's load completes within
        // swipe's idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        swipe(first.get(), false);
        assertEquals("RI000102", text(first.get(), R.id.incidentRi));
    }

    @Test
    public void backFromAPushOpenedIncidentGoesToTheIncidentsOfHome() {
        logIn("52998224725");
        // Built straight from the push intent, with no home screen or incidents list behind it.
        IncidentDetailActivity detail = Robolectric.buildActivity(IncidentDetailActivity.class, pushedIncident()).setup().get();
        idle();
        assertEquals("Falha no VPN", text(detail, R.id.incidentClassification));

        // The shadow is told the screen is not the task's root; even so, back must start
        // HomeActivity and finish this screen.
        shadowOf(detail).setIsTaskRoot(false);
        detail.onBackPressed();

        // Takes the intent that onBackPressed started.
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(detail.isFinishing());
        // Building home from that intent checks that its extras choose the incidents section.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof IncidentFragment);
        assertEquals("Incidentes", home.getTitle().toString());
    }
}
