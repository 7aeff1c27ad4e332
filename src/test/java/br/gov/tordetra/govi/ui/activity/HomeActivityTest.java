/*
 * Robolectric tests of the home screen's drawer. Each test logs a user into the stub server,
 * builds HomeActivity through its full lifecycle, and then drives the NavigationView menu.
 * assertSection reads the fragment in the container and the toolbar title from the live activity.
 * select fires a menu item and then drains pending work with idle, so the fragment transaction has
 * run before any assertion. Rotation is simulated with ActivityController.recreate; after it, only
 * controller.get() returns the new instance.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.IncidentFragment;
import br.gov.tordetra.govi.ui.fragment.JanelaMudancaFragment;
import br.gov.tordetra.govi.ui.fragment.NotificationFragment;
import br.gov.tordetra.govi.ui.fragment.SettingsFragment;
import br.gov.tordetra.govi.ui.fragment.TicketFragment;

import static org.junit.Assert.assertEquals;

public class HomeActivityTest extends GoviTestCase {

    private static void assertSection(HomeActivity activity, Class<? extends Fragment> fragment, String title) {
        // The exact class is compared, not instanceof, so a subclass of the expected fragment in
        // the container fails the check.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(fragment, shown.getClass());
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.main_toolbar)).getTitle().toString());
    }

    private static void select(HomeActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Without idle the fragment switch may still be queued, and the caller would see the
        // previous section.
        idle();
    }

    @Test
    public void opensOnNoticesAndTheDrawerSwitchesSectionsKeptOnRotation() {
        logIn("52998224725");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Drains work queued during setup, such as the stub server's replies, so the header and
        // first section are filled in before they are read.
        idle();

        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        // The drawer header greets the user with the display name the stub holds for the logged-in
        // CPF.
        assertEquals("Maria Silva", ((TextView) drawer.getHeaderView(0).findViewById(R.id.nav_header_greetings)).getText().toString());
        // With no extras in the launching intent, the notices board is the starting section.
        assertSection(activity, NotificationFragment.class, "Quadro de Avisos");

        select(activity, R.id.navigation_incidents);
        assertSection(activity, IncidentFragment.class, "Incidentes");
        select(activity, R.id.navigation_janelas_mudanca);
        assertSection(activity, JanelaMudancaFragment.class, "Janelas de Mudança");
        select(activity, R.id.navigation_tickets);
        assertSection(activity, TicketFragment.class, "Acionamentos");
        select(activity, R.id.navigation_settings);
        assertSection(activity, SettingsFragment.class, "Configurações");
        select(activity, R.id.navigation_notifications);
        // Returning to notices last shows that the starting section can be re-entered after
        // leaving it, not only shown at start.
        assertSection(activity, NotificationFragment.class, "Quadro de Avisos");

        // Incidents is picked before recreate because it differs from the default section, so
        // keeping it proves the choice survived, not the default.
        select(activity, R.id.navigation_incidents);
        controller.recreate();
        idle();
        assertSection(controller.get(), IncidentFragment.class, "Incidentes");
    }

    @Test
    public void opensOnIncidentsFromAnIncidentAndKeepsTheSectionChosenThenOnRotation() {
        logIn("52998224725");
        // The from_incident_detail extra makes the home screen start on incidents instead of
        // notices.
        Intent fromIncident = new Intent(context, HomeActivity.class).putExtra("from_incident_detail", true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, fromIncident).setup();
        idle();
        assertSection(controller.get(), IncidentFragment.class, "Incidentes");

        // The intent still carries the extra after recreate, so this checks that a later drawer
        // choice wins over it.
        select(controller.get(), R.id.navigation_notifications);
        controller.recreate();
        idle();
        assertSection(controller.get(), NotificationFragment.class, "Quadro de Avisos");
    }
}
