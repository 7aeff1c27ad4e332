/*
 * Follows the path from a group's detail screen to its member list and checks sorting, search and
 * recreation. The user is subscribed to Redes and the group sync runs, then GroupDetailActivity
 * opens for Redes. Tapping the members bar yields the intent that builds GroupPersonActivity
 * through an ActivityController, so the test can later recreate it. items copies the adapter's
 * contents into a plain list so they can be compared with the expected names.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.service.GoviGroupSubscriptionService;
import br.gov.tordetra.govi.stub.Json;
import br.gov.tordetra.govi.ui.activity.GroupDetailActivity;
import br.gov.tordetra.govi.ui.activity.GroupPersonActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GroupPersonFragmentTest extends GoviTestCase {

    @Test
    public void listsTheMembersSortedAndSearchesThemByName() {
        stub.find("users", "cpf", "52998224725").put("gruposInscritos", Json.parse("[{\"nome\":\"Redes\"}]"));
        logIn("52998224725");
        new GoviGroupSubscriptionService(context, context.getResources()).getGroupSubscriptionsSubscribed();
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent(context, GroupDetailActivity.class).putExtra("nome", "Redes")).setup().get();
        // The click only records the started intent; the member screen is built from that intent
        // below.
        detail.findViewById(R.id.group_persons_bar).performClick();
        Intent members = shadowOf(detail).getNextStartedActivity();
        assertEquals(GroupPersonActivity.class.getName(), members.getComponent().getClassName());

        ActivityController<GroupPersonActivity> controller = Robolectric.buildActivity(GroupPersonActivity.class, members).setup();
        GroupPersonActivity activity = controller.get();
        idle();
        ListView list = activity.findViewById(R.id.list_group_person);
        // Members come out sorted by name.
        assertEquals(Arrays.asList("Ana Souza", "Maria Silva", "Tiago Alves"), items(list));

        ((SearchView) activity.findViewById(R.id.search_group_person)).setQuery("silva", true);
        idle();
        assertEquals(Arrays.asList("Maria Silva"), items(list));

        // The device is turned: the new screen shows the group and its members again.
        controller.recreate();
        idle();
        activity = controller.get();
        assertEquals("Redes", text(activity, R.id.group_name));
        list = activity.findViewById(R.id.list_group_person);
        assertEquals(Arrays.asList("Ana Souza", "Maria Silva", "Tiago Alves"), items(list));
        ((SearchView) activity.findViewById(R.id.search_group_person)).setQuery("tiago", true);
        // No idle runs before this check, so the filter on the recreated screen must take effect
        // at once.
        assertEquals(Arrays.asList("Tiago Alves"), items(list));
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        // Reads items through the adapter rather than through child views, so rows that were never
        // laid out still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The items must be the name strings themselves, because List.equals compares each
            // expected String with String.equals.
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }
}
