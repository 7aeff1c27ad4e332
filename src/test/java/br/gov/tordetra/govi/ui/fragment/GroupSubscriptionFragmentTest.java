/*
 * Tests the subscribed-groups screen, reached from HomeActivity by choosing settings in the drawer
 * and tapping the groups label. Setup gives the user four subscriptions, with Suporte muted. The
 * tests check the list order, the text search, and the leave and mute buttons that a left fling on
 * a row reveals. row lays the list out and returns a row's view, keeping the list in a field that
 * fling then uses, so row must be called before fling. shown and subscribed read the screen and
 * the stub in the same descending name order so the two can be compared.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.stub.GoviStubServer;
import br.gov.tordetra.govi.stub.Json;
import br.gov.tordetra.govi.ui.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GroupSubscriptionFragmentTest extends GoviTestCase {
    /**
     * The user's record on the stub. Leave and mute change its "gruposInscritos", and subscribed
     * and subscription read it.
     */
    private Map<String, Object> maria;
    private HomeActivity activity;
    /**
     * Set on each row call and used by fling, so it refers to the list as most recently laid out.
     */
    private ListView list;

    @Before
    public void openGroups() {
        maria = stub.find("users", "cpf", "52998224725");
        // Only Suporte carries "silenciado": true; the other three groups start unmuted.
        maria.put("gruposInscritos", Json.parse("[{\"nome\":\"Infraestrutura\"},{\"nome\":\"Redes\"},"
                + "{\"nome\":\"Suporte\",\"silenciado\":true},{\"nome\":\"Diretoria\"}]"));
        logIn("52998224725");
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_settings, 0);
        idle();
        activity.findViewById(R.id.label_groups).performClick();
        idle();
        // The title confirms that the groups screen has replaced settings.
        assertEquals("Grupos", activity.getTitle().toString());
    }

    @Test
    public void listsSubscribedGroupsAndSearchesThemByText() {
        // Suporte, Redes, Infraestrutura, Diretoria is descending name order: S > R > I > D.
        assertEquals(names("Suporte", "Redes", "Infraestrutura", "Diretoria"), shown());
        assertEquals("Rede local e links de dados", ((TextView) row("Redes").findViewById(R.id.group_subscription_description)).getText().toString());

        SearchView search = activity.findViewById(R.id.search_group_subscription_subscribed);
        // "atendimento" appears in none of the four names, so the match on Suporte comes from
        // other text of the group, such as its description.
        search.setQuery("atendimento", true);
        idle();
        assertEquals(names("Suporte"), shown());
    }

    @Test
    public void flingRevealsLeaveWhichAPrivateOrMandatoryGroupRefuses() {
        View redes = row("Redes");
        // The leave button stays INVISIBLE until the row is flung.
        assertEquals(View.INVISIBLE, redes.findViewById(R.id.group_subscription_available).getVisibility());
        fling(redes);
        assertEquals(View.VISIBLE, redes.findViewById(R.id.group_subscription_available).getVisibility());
        redes.findViewById(R.id.group_subscription_available).performClick();
        assertEquals("Deseja sair do grupo?", confirm());
        // Leaving removes Redes both from the stub and from the list on screen.
        assertEquals(names("Suporte", "Infraestrutura", "Diretoria"), subscribed());
        assertEquals(names("Suporte", "Infraestrutura", "Diretoria"), shown());

        View diretoria = row("Diretoria");
        fling(diretoria);
        diretoria.findViewById(R.id.group_subscription_available).performClick();
        // Diretoria asks the same confirmation, but the app then shows a refusal message and the
        // subscription stays.
        confirm();
        assertEquals("Açao negada. Favor contatar gestor do grupo.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(names("Suporte", "Infraestrutura", "Diretoria"), subscribed());

        // Clears the recorded dialogs so the null check below sees only dialogs opened after this
        // point.
        ShadowAlertDialog.reset();
        View infraestrutura = row("Infraestrutura");
        fling(infraestrutura);
        infraestrutura.findViewById(R.id.group_subscription_available).performClick();
        // Pressing leave on Infraestrutura opens no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void flingRevealsMuteAndUnmute() {
        View suporte = row("Suporte");
        fling(suporte);
        suporte.findViewById(R.id.group_subscription_muted).performClick();
        assertEquals("Deseja ativar notificação do grupo?", confirm());
        // Suporte started muted, so its button unmutes it and the stub stores false.
        assertEquals(false, subscription("Suporte").get("silenciado"));

        View redes = row("Redes");
        fling(redes);
        redes.findViewById(R.id.group_subscription_muted).performClick();
        assertEquals("Deseja silenciar grupo?", confirm());
        // Redes started without the key, so its button mutes it and the stub stores true.
        assertEquals(true, subscription("Redes").get("silenciado"));
    }

    private static List<String> names(String... names) {
        return Arrays.asList(names);
    }

    /** The group names the list shows, top to bottom. */
    private List<String> shown() {
        ListView list = activity.findViewById(R.id.list_group_subscribed);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A new view per position, with a null convertView, gives each row's current text
            // whether or not it is on screen.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.group_subscription_name)).getText().toString());
        }
        return names;
    }

    /** The names of the user's subscriptions on the stand-in, by name descending as the app lists them. */
    private List<String> subscribed() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> subscription : GoviStubServer.asRecords(maria.get("gruposInscritos"))) {
            names.add((String) subscription.get("nome"));
        }
        // Sorted descending to match the order the app shows, so the result compares directly with
        // shown().
        names.sort(Collections.reverseOrder());
        return names;
    }

    private Map<String, Object> subscription(String name) {
        for (Map<String, Object> subscription : GoviStubServer.asRecords(maria.get("gruposInscritos"))) {
            if (name.equals(subscription.get("nome"))) {
                return subscription;
            }
        }
        // Null when the user has no subscription by that name.
        return null;
    }

    /** The row of the group in the list as it is now. */
    private View row(String name) {
        list = laidOut((ListView) activity.findViewById(R.id.list_group_subscribed));
        // The name's text view sits two levels below the row view, so the row is its grandparent.
        return (View) withText(list, name).getParent().getParent();
    }

    private void fling(View row) {
        // Uses the list stored by the last row call.
        flingLeft(list, row);
    }

    /** Confirms the latest dialog and returns its title. */
    private String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read before the click, because the positive button dismisses the dialog.
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return title;
    }
}
