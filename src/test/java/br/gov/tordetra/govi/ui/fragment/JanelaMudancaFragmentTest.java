/*
 * Robolectric tests of the change-window section reached from HomeActivity's drawer. The setup
 * logs in, opens the section and keeps its ListView, and the checks read descriptions, intervals
 * and text colours from freshly drawn rows. addWindow inserts one future window into the stub's
 * janelasMudanca records and into added, and the @After method removes it. One test holds back the
 * background fetch by capturing AsyncTask work. It then checks that the fragment can be collected
 * once the section is left.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.activity.HomeActivity;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import static br.gov.tordetra.govi.stub.GoviStubServer.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JanelaMudancaFragmentTest extends GoviTestCase {

    /**
     * Windows put into the stub here, for removeAddedWindows to take back.
     */
    private final List<Map<String, Object>> added = new ArrayList<>();
    private HomeActivity home;
    private ListView list;

    @Before
    public void openJanelasMudanca() {
        logIn("52998224725");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_janelas_mudanca, 0);
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof JanelaMudancaFragment);
        assertEquals("Janelas de Mudança", home.getTitle().toString());
        list = home.findViewById(R.id.list_janela_mudanca);
    }

    @After
    public void removeAddedWindows() {
        stub.records("janelasMudanca").removeAll(added);
    }

    private TextView cell(int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private List<String> shown() {
        List<String> descriptions = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            descriptions.add(cell(i, R.id.janela_mudanca_descricao).getText().toString());
        }
        return descriptions;
    }

    /**
     * Builds the expected text with the app's TimeHelper from the stub record with that id, as
     * start, " - ", end, so the check follows the app's own date format.
     */
    private static String interval(int id) {
        Map<String, Object> window = stub.find("janelasMudanca", "id", id);
        return TimeHelper.dateToString(num(window.get("dataInicio"))) + " - " + TimeHelper.dateToString(num(window.get("dataTermino")));
    }

    @Test
    public void listsWindowsLatestEndFirstWithTheirIntervalAndClosedOnesInGray() {
        assertEquals(Arrays.asList("Janela de rede do fim de semana", "Janela de manutenção do datacenter",
                "Janela de atualização de servidores"), shown());
        // Row 1 is window 7 and row 2 is window 6, in the order of their end dates.
        assertEquals(interval(7), cell(1, R.id.janela_mudanca_intervalo).getText().toString());
        assertEquals(interval(6), cell(2, R.id.janela_mudanca_intervalo).getText().toString());
        // Only the last row, the window already closed, is drawn gray.
        assertEquals(Color.GRAY, cell(2, R.id.janela_mudanca_descricao).getCurrentTextColor());
        assertNotEquals(Color.GRAY, cell(1, R.id.janela_mudanca_descricao).getCurrentTextColor());
        assertNotEquals(Color.GRAY, cell(0, R.id.janela_mudanca_descricao).getCurrentTextColor());
    }

    /** A window of the stand-in, opening in ten days, that the app has not fetched yet. */
    private void addWindow() {
        Map<String, Object> window = new LinkedHashMap<>();
        window.put("id", 9);
        window.put("nome", "JM-BACKUP");
        window.put("descricao", "Janela de troca de fitas de backup");
        // 10L * 24 * 60 * 60 * 1000 ms puts the start ten days ahead and the end eleven days
        // ahead; the pull-to-refresh test expects this window first, since the list puts the
        // latest end first.
        window.put("dataInicio", System.currentTimeMillis() + 10L * 24 * 60 * 60 * 1000);
        window.put("dataTermino", System.currentTimeMillis() + 11L * 24 * 60 * 60 * 1000);
        added.add(window);
        stub.records("janelasMudanca").add(window);
    }

    @Test
    public void pullToRefreshShowsANewWindow() throws Exception {
        addWindow();
        pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.swiperefresh_janela_mudanca));

        assertEquals("Janela de troca de fitas de backup", shown().get(0));
        // The three windows seeded in the stub plus the one added.
        assertEquals(4, shown().size());
    }

    @Test
    public void anUpdateBroadcastFetchesInTheBackgroundUntilTheSectionIsLeft() {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is appended to background instead of being run, so the test decides when
        // the fetch happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        addWindow();

        // The change-window fragment reloads on the same updateIncidents action the incidents
        // screen uses.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("updateIncidents"));
        idle();
        // The main thread shows the cached windows; the fetch waits for the background thread.
        assertEquals(3, shown().size());
        // Runs the queued fetch on the test thread; idle then delivers its result to the list.
        background.remove(0).run();
        idle();
        assertEquals("Janela de troca de fitas de backup", shown().get(0));

        // The section left stops listening and can go, once this test lets go of its list too.
        list = null;
        // A weak reference does not keep the fragment alive, so it clears after gc only if nothing
        // else holds the fragment.
        WeakReference<Fragment> left = new WeakReference<>(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_notifications, 0);
        idle();
        System.gc();
        // A null result means the fragment was collected after the section was left.
        assertNull(left.get());
    }

    @Test
    public void searchFindsByTextAndTellsWhenNothingMatches() {
        SearchView search = home.findViewById(R.id.search_janela_mudanca);
        TextView empty = home.findViewById(R.id.emptyListView_janela_mudanca);

        // The name is not shown, but it is searched too.
        search.setQuery("JM-REDE", true);
        // Only the window named JM-REDE matches.
        assertEquals(Arrays.asList("Janela de rede do fim de semana"), shown());

        search.setQuery("impressora", true);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view names the query that found nothing.
        assertEquals("Sem resultados para o termo impressora", empty.getText().toString());
    }
}
