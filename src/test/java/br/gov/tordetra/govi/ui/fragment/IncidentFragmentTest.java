/*
 * Robolectric tests of the incidents section of HomeActivity. Each test logs in, opens the section
 * from the drawer and keeps its ListView. The checks read rows through the adapter, fill the
 * search box, toggle a toolbar filter, pull to refresh or send the updateIncidents local
 * broadcast. An incident a test adds goes both into the stub's incidentes records and into added,
 * and the @After method takes those maps out again.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncidentFragmentTest extends GoviTestCase {

    /**
     * Every map addIncident puts into the stub, so removeAddedIncidents can take back exactly
     * those maps.
     */
    private final List<Map<String, Object>> added = new ArrayList<>();
    private HomeActivity home;
    /**
     * Points at the view of the fragment shown at setup; a test that leaves and reopens the
     * section must look it up again.
     */
    private ListView list;

    @Before
    public void openIncidents() {
        logIn("52998224725");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.navigation_incidents, 0);
        idle();
        // Confirms that the drawer tap replaced the fragment before any row is read.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof IncidentFragment);
        assertEquals("Incidentes", home.getTitle().toString());
        list = home.findViewById(R.id.list_incident);
    }

    @After
    public void removeAddedIncidents() {
        // removeAll matches by equals, so each map added here is removed from the incidentes
        // records.
        stub.records("incidentes").removeAll(added);
    }

    /** An incident of the stand-in, created and changed at the time given, valid for a day. */
    private void addIncident(String ri, String status, long created) {
        Map<String, Object> incident = new LinkedHashMap<>();
        incident.put("ticketId", ri);
        incident.put("titulo", "Incidente " + ri);
        incident.put("descricao", "<p>" + ri + "</p>");
        incident.put("status", status);
        incident.put("dataCriacao", created);
        incident.put("dataAlteracao", created);
        // 24L * 60 * 60 * 1000 is 86,400,000 ms, so an added incident stays valid for a day and is
        // not dropped as expired during the test.
        incident.put("dataValidade", System.currentTimeMillis() + 24L * 60 * 60 * 1000);
        added.add(incident);
        stub.records("incidentes").add(incident);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row, so each call gives an
        // independent view of that position.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> shown() {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((TextView) row(i).findViewById(R.id.incident_number)).getText().toString());
        }
        return numbers;
    }

    private static int iconOf(View row) {
        ImageView clock = row.findViewById(R.id.clock);
        // No drawable means no status icon and yields 0; otherwise the resource id the drawable
        // was created from is compared with R.drawable constants.
        return clock.getDrawable() == null ? 0 : shadowOf(clock.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsIncidentsNewestFirstWithStatusIconAndDropsExpiredOnes() {
        // RI000100 has run out: it is neither shown nor kept.
        assertEquals(Arrays.asList("RI000103", "RI000102", "RI000101"), shown());
        View newest = row(0);
        assertEquals("Indisponibilidade do Portal", ((TextView) newest.findViewById(R.id.incident_classification)).getText().toString());
        assertEquals("Em Atendimento", ((TextView) newest.findViewById(R.id.incident_status)).getText().toString());
        assertEquals(0, iconOf(newest));
        // 3725 of 14400 seconds of SLA used: the 7/8 gauge.
        assertEquals(R.drawable.ic_gauge_decrescente_7_8,
                shadowOf(newest.findViewById(R.id.clock).getBackground()).getCreatedFromResId());
        // The second and third rows show the pause and done icons, while the newest row, in Em
        // Atendimento, has none.
        assertEquals(R.drawable.ic_pause_black_24dp, iconOf(row(1)));
        assertEquals(R.drawable.ic_done_black_24dp, iconOf(row(2)));

        SearchView search = home.findViewById(R.id.search_incident);
        search.setQuery("RI000100", true);
        // Searching the expired number finds nothing, which shows it is gone from what the app
        // keeps and not only hidden from the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pullToRefreshFetchesOnlyIncidentsNewerThanTheNewestKept() throws Exception {
        long now = System.currentTimeMillis();
        // One minute old (60 * 1000 ms), so it is expected at the top after the refresh.
        addIncident("RI000104", "Encaminhado", now - 60 * 1000);
        // Created and changed before the newest incident kept: a refresh does not ask for it.
        addIncident("RI000099", "Encaminhado", now - 4L * 24 * 60 * 60 * 1000);

        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.swiperefresh_incident));

        // The new incident leads and RI000099 is absent, although it is in the stub and not
        // expired.
        assertEquals(Arrays.asList("RI000104", "RI000103", "RI000102", "RI000101"), shown());
    }

    @Test
    public void searchFindsByTextAndTellsWhenNothingMatches() {
        SearchView search = home.findViewById(R.id.search_incident);
        TextView empty = home.findViewById(R.id.emptyListView_incident);

        // Found by text, since the number RI000102 itself does not contain the word.
        search.setQuery("impressora", true);
        assertEquals(Arrays.asList("RI000102"), shown());

        search.setQuery("backup", true);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view quotes the query that matched nothing.
        assertEquals("Sem resultados para o termo backup", empty.getText().toString());
    }

    @Test
    public void statusFilterHidesAndShowsAStatus() {
        Toolbar toolbar = home.findViewById(R.id.main_toolbar);
        // The closed status starts checked, so closed incidents are shown.
        assertTrue(toolbar.getMenu().findItem(R.id.filter_incident_closed).isChecked());

        toolbar.getMenu().performIdentifierAction(R.id.filter_incident_closed, 0);
        idle();
        assertFalse(toolbar.getMenu().findItem(R.id.filter_incident_closed).isChecked());
        // Unchecking hides RI000101, the row that carries the done icon in the first test.
        assertEquals(Arrays.asList("RI000103", "RI000102"), shown());

        toolbar.getMenu().performIdentifierAction(R.id.filter_incident_closed, 0);
        idle();
        assertTrue(toolbar.getMenu().findItem(R.id.filter_incident_closed).isChecked());
        assertEquals(Arrays.asList("RI000103", "RI000102", "RI000101"), shown());
    }

    @Test
    public void updateIncidentsBroadcastReloadsTheList() {
        // The section was left and opened again: the list shown reloads, the one left is gone.
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Switching to notifications and back puts a new incidents fragment in the container.
        drawer.getMenu().performIdentifierAction(R.id.navigation_notifications, 0);
        idle();
        drawer.getMenu().performIdentifierAction(R.id.navigation_incidents, 0);
        idle();
        // The old ListView belongs to the fragment that was left, so the list is looked up again.
        list = home.findViewById(R.id.list_incident);
        addIncident("RI000105", "Aguardando Fornecedor", System.currentTimeMillis() - 60 * 1000);

        // The incident added after the section opened appears only once this broadcast makes the
        // fragment reload.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("updateIncidents"));
        idle();

        // Added one minute ago, it is the newest and so it comes first.
        assertEquals("RI000105", shown().get(0));
    }
}
