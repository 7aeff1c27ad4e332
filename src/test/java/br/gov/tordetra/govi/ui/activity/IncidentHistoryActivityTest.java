/*
 * A Robolectric test of the incident history flow for RI000103. Entries are added to the stub
 * server's historicosIncidente records, and the detail screen's history bar is checked against the
 * latest one. A tap on the bar opens IncidentHistoryActivity, and a pull-to-refresh on it is
 * checked to fetch only entries newer than the ones shown. Records added by a test are tracked in
 * added and removed after it, so other tests see only the seeded entries.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import static br.gov.tordetra.govi.stub.GoviStubServer.num;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IncidentHistoryActivityTest extends GoviTestCase {

    /**
     * Holds the same map instances that were put into the stub, so removeAll can find and remove
     * them after each test.
     */
    private final List<Map<String, Object>> added = new ArrayList<>();

    @After
    public void removeAddedHistory() {
        stub.records("historicosIncidente").removeAll(added);
    }

    private Map<String, Object> addHistory(int id, long minutesAgo) {
        Map<String, Object> history = new LinkedHashMap<>();
        history.put("id", id);
        history.put("ticketId", "RI000103");
        history.put("descricao", "Andamento " + id);
        history.put("grupoProprietario", "Redes");
        history.put("criadoPor", "Rita Alves");
        // The creation time is minutesAgo before now, in milliseconds; for example, minutesAgo 80
        // gives now minus 4,800,000.
        history.put("dataCriacao", System.currentTimeMillis() - minutesAgo * 60 * 1000);
        added.add(history);
        // Added straight into the stub's record list, so the screens see the entry on their next
        // request without any other step.
        stub.records("historicosIncidente").add(history);
        return history;
    }

    @Test
    public void latestEntryOpensTheNewestTenEntriesAndRefreshAsksOnlyForNewerOnes() throws Exception {
        logIn("52998224725");
        // With the three seeded entries, twelve: the two oldest are left out.
        for (int i = 0; i < 9; i++) {
            // Ids 5010 to 5018 get ages of 80, 75 and so on down to 40 minutes, and each stays
            // older than seeded entry 5003, which remains the latest.
            addHistory(5010 + i, 80 - 5 * i);
        }
        IncidentDetailActivity detail = IncidentDetailActivityTest.openNewestIncident();
        assertEquals("RI000103", text(detail, R.id.incidentRi));

        // Entry 5003's stub record supplies the raw date against which the bar and the first row
        // are checked.
        Map<String, Object> latest = stub.find("historicosIncidente", "id", 5003);
        assertEquals("Infraestrutura", text(detail, R.id.incident_history_group));
        // The bar shows the detail cut short and ending in "...", while the list row below shows
        // it whole.
        assertEquals("Servidor APP01 reiniciado; serviço em observação...", text(detail, R.id.incident_history_detail));
        assertEquals(TimeHelper.dateToString(num(latest.get("dataCriacao"))), text(detail, R.id.incident_history_posteddate));

        detail.findViewById(R.id.incident_history_bar).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(IncidentHistoryActivity.class.getName(), opened.getComponent().getClassName());

        IncidentHistoryActivity history = Robolectric.buildActivity(IncidentHistoryActivity.class, opened).setup().get();
        idle();
        assertEquals("RI000103", text(history, R.id.incidentRi));
        ListView list = history.findViewById(R.id.list_incident_history);
        // Ten rows, the newest ten of the twelve entries.
        assertEquals(10, list.getAdapter().getCount());
        // Row 0 is the newest entry, so the list runs newest first.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Carlos Pereira", text(first, R.id.incident_history_person));
        assertEquals("Infraestrutura", text(first, R.id.incident_history_group));
        assertEquals(TimeHelper.dateToString(num(latest.get("dataCriacao"))), text(first, R.id.incident_history_posteddate));
        assertEquals("Servidor APP01 reiniciado; serviço em observação", text(first, R.id.incident_history_detail));
        View last = list.getAdapter().getView(9, null, list);
        // Row 9 is 5010, the oldest added entry at 80 minutes, so the two entries left out are
        // seeded ones older than it.
        assertEquals("Andamento 5010", text(last, R.id.incident_history_detail));

        // An entry already shown is changed on the server: only newer entries are asked for.
        addHistory(5020, 1);
        // The text of 5010 changes on the server after it is shown; because the refresh asks only
        // for newer entries, its row keeps the old text.
        added.get(0).put("descricao", "Andamento 5010 corrigido");
        pullToRefresh((SwipeRefreshLayout) history.findViewById(R.id.swiperefresh_incidenthistory));

        // Eleven rows: the ten kept plus 5020, which is one minute old and comes first.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Andamento 5020", text(list.getAdapter().getView(0, null, list), R.id.incident_history_detail));
        // Row 10 still reads "Andamento 5010", showing that the refresh did not fetch the
        // corrected text.
        assertEquals("Andamento 5010", text(list.getAdapter().getView(10, null, list), R.id.incident_history_detail));
    }
}
