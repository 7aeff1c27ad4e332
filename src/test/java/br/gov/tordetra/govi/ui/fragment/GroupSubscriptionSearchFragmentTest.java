/*
 * Robolectric tests of searching for groups and subscribing to one. The first test writes one
 * subscribed group onto the user's record in the stub and logs in. It then searches, subscribes by
 * swiping a row and confirming, and checks the list, the stub record and the service's local
 * cache. The second test checks the query rule directly. search has to run before shown or
 * subscribe, because both read the rows that the last search filled.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.service.GoviGroupSubscriptionService;
import br.gov.tordetra.govi.stub.Json;
import br.gov.tordetra.govi.ui.activity.GroupSubscriptionSearchActivity;
import br.gov.tordetra.govi.ui.validator.EditTextValidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupSubscriptionSearchFragmentTest extends GoviTestCase {
    /**
     * Built in the test after logIn, so the session exists when the activity starts; the helpers
     * below read views from it.
     */
    private GroupSubscriptionSearchActivity activity;

    @Test
    public void searchListsAvailableGroupsAndSubscribingMovesOneToTheSubscribedList() {
        Map<String, Object> maria = stub.find("users", "cpf", "52998224725");
        // gruposInscritos is replaced before the activity starts, so the later JSON check starts
        // from one known entry and the new group is expected after it.
        maria.put("gruposInscritos", Json.parse("[{\"nome\":\"Redes\"}]"));
        logIn("52998224725");
        activity = Robolectric.buildActivity(GroupSubscriptionSearchActivity.class).setup().get();

        // Two letters fail EditTextValidator.isQueryValid, so no search runs and the list stays
        // empty.
        search("Si");
        assertEquals(Arrays.asList(), shown());
        search("sistemas");
        assertEquals(Arrays.asList("Sistemas", "Telefonia", "Auditoria"), shown());

        subscribe("Auditoria");
        assertEquals("Açao negada. Favor contatar gestor do grupo.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        subscribe("Sistemas");
        assertEquals(Arrays.asList("Telefonia", "Auditoria"), shown());
        // The subscribed group is appended after the entry written above and carries silenciado
        // false.
        assertEquals("[{\"nome\":\"Redes\"},{\"nome\":\"Sistemas\",\"silenciado\":false}]", Json.write(maria.get("gruposInscritos")));
        List<String> cached = new ArrayList<>();
        for (GroupSubscription subscription : new GoviGroupSubscriptionService(context, context.getResources()).getCachedGroupSubscriptionsSubscribed()) {
            cached.add(subscription.getGroup().getName());
        }
        // Only the group subscribed through the screen is in the local cache; the entry written
        // straight into the stub before login is not.
        assertEquals(Arrays.asList("Sistemas"), cached);
    }

    @Test
    public void queryNeedsThreeLettersDigitsOrSpaces() {
        assertFalse(EditTextValidator.isQueryValid("Si"));
        assertFalse(EditTextValidator.isQueryValid("sis%"));
        assertTrue(EditTextValidator.isQueryValid("Segurança 2"));
    }

    private void search(String query) {
        ((SearchView) activity.findViewById(R.id.search_group_subscription_search)).setQuery(query, true);
        idle();
    }

    private List<String> shown() {
        ListView list = activity.findViewById(R.id.list_group_subscription_search);
        List<String> names = new ArrayList<>();
        // A null convertView makes the adapter inflate a fresh row each time, so the names read do
        // not depend on recycled views.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.group_subscription_name)).getText().toString());
        }
        return names;
    }

    /** Swipes the group's row, taps its bookmark and confirms. */
    private void subscribe(String name) {
        ListView list = laidOut((ListView) activity.findViewById(R.id.list_group_subscription_search));
        // The row is two parents above the name's TextView; it is the view the fling acts on and
        // the one that holds the bookmark button.
        View row = (View) withText(list, name).getParent().getParent();
        flingLeft(list, row);
        row.findViewById(R.id.group_subscription_available).performClick();
        // The confirmation is an android.app.AlertDialog, so ShadowAlertDialog tracks it; after
        // the Auditoria attempt the same call returned the denial message.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja se inscrever no grupo?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
