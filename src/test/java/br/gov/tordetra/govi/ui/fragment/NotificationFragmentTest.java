/*
 * Robolectric tests of the notices list, which HomeActivity shows when it opens. openNotices logs
 * in and sets up the activity through a controller kept in home, so tests can later pause, resume
 * or recreate it. The helpers look the list up again on each call, so they keep working after
 * recreation. Tests mark notices unread, add or edit stub records, search, toggle the change-type
 * filter, pull to refresh and leave the section, then check subjects, typefaces and the badge
 * count.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.ui.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NotificationFragmentTest extends GoviTestCase {

    /**
     * Subjects of the three notices that stay shown, in the order the list presents them.
     */
    private static final String EMAIL = "Lentidão no serviço de e-mail";
    private static final String DATABASE = "Troca do servidor de banco de dados";
    private static final String PORTAL = "Manutenção programada do portal";

    /**
     * Holds the controller rather than the activity, so pause, resume and recreate can be driven;
     * home.get() after recreate returns the new instance.
     */
    private ActivityController<HomeActivity> home;

    private HomeActivity openNotices() {
        logIn("52998224725");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home.get();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_notification);
    }

    private static List<String> rows(Activity activity) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            // Reads the model object behind each row rather than the drawn text.
            subjects.add(((Notification) list(activity).getAdapter().getItem(i)).getSubject());
        }
        return subjects;
    }

    private static boolean bold(Activity activity, int row) {
        View view = list(activity).getAdapter().getView(row, null, list(activity));
        Typeface typeface = ((TextView) view.findViewById(R.id.msg_subject)).getTypeface();
        // Only an exactly bold style counts; a null typeface means not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    @Test
    public void listsNoticesNewestFirstUnreadInBoldAndCountedOnTheBadge() {
        for (int unread : new int[] {101, 103}) {
            // An empty lidaPor list leaves notices 101 and 103 unread; bold rows 0 and 2 show that
            // they hold the e-mail and portal subjects.
            stub.find("informes", "id", unread).put("lidaPor", new ArrayList<>());
        }
        showBadges();
        HomeActivity activity = openNotices();

        // The expired notice of the stand-in is dropped.
        assertEquals(Arrays.asList(EMAIL, DATABASE, PORTAL), rows(activity));
        assertTrue(bold(activity, 0));
        assertFalse(bold(activity, 1));
        assertTrue(bold(activity, 2));

        home.pause().resume();
        // Read after a pause and resume; two matches the notices made unread above.
        assertEquals(2, badge());
    }

    @Test
    public void pullToRefreshFetchesOnlyNewerNotices() throws Exception {
        HomeActivity activity = openNotices();
        Map<String, Object> portal = stub.find("informes", "id", 101);
        Map<String, Object> newer = new LinkedHashMap<>();
        newer.put("id", 105);
        newer.put("tipo", "INFORME");
        newer.put("assunto", "Novo horário de atendimento");
        newer.put("dataPostagem", System.currentTimeMillis());
        newer.put("dataAlteracao", System.currentTimeMillis());
        newer.put("dataValidade", "+10d");
        // try/finally puts the stub records back even when an assertion fails.
        try {
            stub.records("informes").add(newer);
            // The subject changes but dataAlteracao does not, so a refresh that asks only for
            // newer changes keeps showing the old subject.
            portal.put("assunto", "Assunto trocado sem alterar a data");

            pullToRefresh((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh_notification));
            // Only the new notice joins the list and PORTAL keeps its old subject, so the edited
            // record was not fetched again.
            assertEquals(Arrays.asList("Novo horário de atendimento", EMAIL, DATABASE, PORTAL), rows(activity));
        } finally {
            stub.records("informes").remove(newer);
            portal.put("assunto", PORTAL);
        }
    }

    @Test
    public void searchFindsBySubjectAndAnEmptyResultShowsTheEmptyListText() {
        HomeActivity activity = openNotices();
        SearchView search = (SearchView) activity.findViewById(R.id.search_notification);

        search.setQuery("e-mail", true);
        assertEquals(Arrays.asList(EMAIL), rows(activity));

        search.setQuery("impressora", true);
        assertEquals(0, rows(activity).size());
        TextView empty = (TextView) activity.findViewById(R.id.emptyListView_notification);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Sem resultados para o termo impressora", empty.getText().toString());
    }

    @Test
    public void typeFilterHidesAndShowsATypeAndIsRemembered() {
        HomeActivity activity = openNotices();
        assertTrue(menu(activity).findItem(R.id.filter_notification_change).isChecked());

        menu(activity).performIdentifierAction(R.id.filter_notification_change, 0);
        // Unchecking the filter hides DATABASE, the change notice; the list updates without idle.
        assertEquals(Arrays.asList(EMAIL, PORTAL), rows(activity));

        // Recreating builds a new activity and fragment; the hidden type and the unchecked item
        // must both survive it.
        home.recreate();
        idle();
        activity = home.get();
        assertEquals(Arrays.asList(EMAIL, PORTAL), rows(activity));
        assertFalse(menu(activity).findItem(R.id.filter_notification_change).isChecked());

        menu(activity).performIdentifierAction(R.id.filter_notification_change, 0);
        assertEquals(Arrays.asList(EMAIL, DATABASE, PORTAL), rows(activity));
    }

    @Test
    public void theNoticesLeftStopListeningAndCanGo() {
        HomeActivity activity = openNotices();
        // Held weakly, so the reference clears only once nothing else keeps the fragment.
        WeakReference<Fragment> left = new WeakReference<>(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_incidents, 0);
        idle();
        System.gc();
        assertNull(left.get());
    }
}
