/*
 * Tests the group detail screen shown by GroupDetailActivity and the local group data behind it.
 * Before each test, the user's record on the stub is given a single subscription, to Redes, and
 * GoviGroupSubscriptionService syncs the subscriptions; open then builds the activity for a group
 * name. The first test presses mute and subscribe twice each, accepting every dialog through
 * confirm, and checks both the stub's "gruposInscritos" and the service's cache. The second test
 * stores a notice and an incident that name groups, then checks that the group's details survive
 * and that the new group is added.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.parser.IncidentParser;
import br.gov.tordetra.govi.parser.NotificationParser;
import br.gov.tordetra.govi.service.GoviGroupSubscriptionService;
import br.gov.tordetra.govi.service.GoviIncidentService;
import br.gov.tordetra.govi.service.GoviNotificationService;
import br.gov.tordetra.govi.stub.Json;
import br.gov.tordetra.govi.ui.activity.GroupDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupDetailFragmentTest extends GoviTestCase {
    /**
     * The user's record held by the stub. Its "gruposInscritos" list is what the subscribe and
     * mute actions change, so the assertions read it directly.
     */
    private Map<String, Object> maria;
    /**
     * The service built in setup; the first test reads its cache after each action.
     */
    private GoviGroupSubscriptionService service;
    private GroupDetailActivity activity;

    /** Maria is subscribed to Redes, and the groups sync of the "Grupos" screen has run. */
    @Before
    public void syncGroups() {
        maria = stub.find("users", "cpf", "52998224725");
        // The entry has no "silenciado" key, so the group starts unmuted.
        maria.put("gruposInscritos", Json.parse("[{\"nome\":\"Redes\"}]"));
        logIn("52998224725");
        service = new GoviGroupSubscriptionService(context, context.getResources());
        // Comes before open in every test, as the screens are opened only after this sync.
        service.getGroupSubscriptionsSubscribed();
    }

    private void open(String name) {
        Intent intent = new Intent(context, GroupDetailActivity.class).putExtra("nome", name).putExtra("from_main_bottom", true);
        // Each call replaces activity, so text always reads the latest screen.
        activity = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGroupAndMutesUnmutesLeavesAndSubscribes() {
        open("Redes");
        assertEquals("Redes", text(R.id.group_name));
        assertEquals("Rede local e links de dados", text(R.id.group_description));
        assertEquals("Ana Souza", text(R.id.group_manager));

        activity.findViewById(R.id.groupMuteButton).performClick();
        assertEquals("Deseja silenciar grupo?", confirm());
        // Muting writes "silenciado": true into the existing entry instead of adding a second one.
        assertEquals("[{\"nome\":\"Redes\",\"silenciado\":true}]", Json.write(maria.get("gruposInscritos")));
        // The Group is built from the name alone, with empty strings for the other two fields, and
        // the lookup still finds the cached Redes entry.
        GroupSubscription cached = service.getCachedGroupSubscription(new Group("Redes", "", ""));
        assertTrue(cached.isSubscribed());
        assertTrue(cached.isMuted());
        activity.findViewById(R.id.groupMuteButton).performClick();
        assertEquals("Deseja ativar notificação do grupo?", confirm());
        assertEquals("[{\"nome\":\"Redes\",\"silenciado\":false}]", Json.write(maria.get("gruposInscritos")));

        activity.findViewById(R.id.groupSubscribeButton).performClick();
        assertEquals("Deseja sair do grupo?", confirm());
        // Leaving removes the entry from the stub's list, which leaves it empty.
        assertEquals("[]", Json.write(maria.get("gruposInscritos")));
        assertFalse(service.getCachedGroupSubscription(new Group("Redes", "", "")).isSubscribed());
        activity.findViewById(R.id.groupSubscribeButton).performClick();
        assertEquals("Deseja se inscrever no grupo?", confirm());
        // Subscribing again adds the entry back with "silenciado" explicitly false.
        assertEquals("[{\"nome\":\"Redes\",\"silenciado\":false}]", Json.write(maria.get("gruposInscritos")));
    }

    @Test
    public void aSavedNoticeOrIncidentKeepsTheGroupDetailsAndAddsGroupsNotStoredYet() {
        GoviNotificationService notices = new GoviNotificationService(context, context.getResources());
        // The notice names Redes, which the sync already stored with a description and manager,
        // and Plantao, which is not stored yet.
        notices.insertNotification(NotificationParser.readNotificationDetailJson(
                "{\"id\":7,\"assunto\":\"Manutenção\",\"grupos\":[{\"nome\":\"Redes\"},{\"nome\":\"Plantao\"}]}"));
        GoviIncidentService incidents = new GoviIncidentService(context, context.getResources());
        incidents.insertIncident(IncidentParser.readIncidentJson(new JsonParser()
                .parse("{\"ticketId\":\"RI-9\",\"grupos\":[{\"nome\":\"Redes\"}]}").getAsJsonObject()));

        open("Redes");
        // Storing the bare groups from the notice and the incident has not wiped the description
        // and manager that the sync saved.
        assertEquals("Rede local e links de dados", text(R.id.group_description));
        assertEquals("Ana Souza", text(R.id.group_manager));
        // Plantao was added as a group of notice 7.
        assertTrue(notices.getNotificationGroupsList(7).contains("Plantao"));
        // The incident's groups come back as a single string, here just "Redes".
        assertEquals("Redes", incidents.getIncidentGroupsList("RI-9"));
    }

    /** Confirms the latest dialog and returns its title. */
    private String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read before the click, because the positive button dismisses the dialog.
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation starts, so the caller sees its result.
        idle();
        return title;
    }
}
