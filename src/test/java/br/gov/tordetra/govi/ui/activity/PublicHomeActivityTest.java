/*
 * Exercises the home screen of a public session, which is set up only by a cpf and a display name
 * in the shared preferences rather than by logIn. The helpers seed those preferences and open the
 * activity, read the fragment in R.id.fragmentContainer, pick drawer items and store a local
 * version row dated the day before. The tests check the greeting, drawer navigation, that a
 * recreate leaves a single fragment, the outdated and blocked version dialogs, and leaving the
 * session. The version tests change the stub's "versionStatus", and the @After method puts it back
 * to 0.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.db.DbHelper;
import br.gov.tordetra.govi.model.Version;
import br.gov.tordetra.govi.ui.fragment.PublicSettingsFragment;
import br.gov.tordetra.govi.ui.fragment.TicketFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublicHomeActivityTest extends GoviTestCase {

    @After
    public void versionUpToDate() {
        // Runs after every test, so a 1 or -1 set by a version test does not carry into the next
        // one.
        stub.data().put("versionStatus", 0L);
    }

    private PublicHomeActivity openAsJoao() {
        // The preferences are written before the activity is built, because setup() runs onCreate,
        // which needs them.
        prefs.edit().putString("cpf", "11144477735").putString("userDisplayName", "João Souza").apply();
        PublicHomeActivity home = Robolectric.buildActivity(PublicHomeActivity.class).setup().get();
        // Lets work queued during start finish before the caller inspects the screen.
        idle();
        return home;
    }

    private static Fragment shown(PublicHomeActivity home) {
        // Returns whatever fragment occupies the container, or null when there is none.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void drawer(PublicHomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The version row as the app leaves it after yesterday's check, so today's start checks again. */
    private void versionCheckedYesterday() {
        Version version = new Version();
        // 24L * 60 * 60 * 1000 is one day in milliseconds, so this stores the previous day's date
        // in the app's dd-MM-yyyy form through DbHelper.
        version.setUpdatedDate(new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)));
        DbHelper.getInstance(context).insertVersion(version);
    }

    private static String dialogMessage() {
        // The text is read from the platform's android.R.id.message view of the most recent
        // dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void greetsOpensOnTheTicketsAndTheDrawerSwitchesScreens() {
        PublicHomeActivity home = openAsJoao();
        // The greeting sits in the drawer's first header view.
        TextView greeting = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_greetings);
        assertEquals("João Souza", greeting.getText().toString());
        assertTrue(shown(home) instanceof TicketFragment);

        drawer(home, R.id.navigation_settings);
        assertTrue(shown(home) instanceof PublicSettingsFragment);
        drawer(home, R.id.navigation_tickets);
        assertTrue(shown(home) instanceof TicketFragment);
        drawer(home, R.id.navigation_new);
        // The "new" item starts DecoderActivity instead of swapping the fragment.
        assertEquals(DecoderActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationKeepsTheOneScreenShown() {
        prefs.edit().putString("cpf", "11144477735").putString("userDisplayName", "João Souza").apply();
        ActivityController<PublicHomeActivity> controller = Robolectric.buildActivity(PublicHomeActivity.class).setup();
        idle();
        drawer(controller.get(), R.id.navigation_settings);

        // recreate destroys and rebuilds the activity as a rotation does. Exactly one fragment
        // afterwards means the restored settings screen is not joined by a fresh ticket fragment.
        controller.recreate();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(shown(controller.get()) instanceof PublicSettingsFragment);
    }

    @Test
    public void outdatedVersionWarnsAndGoesOn() {
        versionCheckedYesterday();
        // Status 1 produces the outdated warning, and the home still opens on the tickets behind
        // it.
        stub.data().put("versionStatus", 1L);

        PublicHomeActivity home = openAsJoao();
        assertEquals("Essa versão está desatualizada. Favor atualizar seu aplicativo.", dialogMessage());
        assertTrue(shown(home) instanceof TicketFragment);
    }

    @Test
    public void blockedVersionFoundAfterATokenRefreshStopsTheApp() {
        // The access token from logIn is kept so the test can see it change after the refresh.
        String expired = logIn("52998224725").accessToken;
        // With tokens expired, the version call needs a token refresh first; the assertion below
        // checks this through the stored access_token no longer being the old one.
        stub.expireAccessTokens();
        versionCheckedYesterday();
        // Status -1 produces the blocking dialog, and no fragment is added to the container.
        stub.data().put("versionStatus", -1L);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(expired.equals(prefs.getString("access_token", null)));
        assertEquals("Essa versão está desatualizada e seu uso foi bloqueado. Favor atualizar seu aplicativo.", dialogMessage());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + context.getPackageName()));
    }

    @Test
    public void settingsShowNameAndVersionAndLeavingEndsThePublicSession() {
        PublicHomeActivity home = openAsJoao();
        drawer(home, R.id.navigation_settings);
        // The settings fragment shows the stored display name and the version name "1.0".
        assertEquals("João Souza", ((TextView) home.findViewById(R.id.username)).getText().toString());
        assertEquals("1.0", ((TextView) home.findViewById(R.id.version)).getText().toString());

        shadowOf(home).clickMenuItem(R.id.btn_about);
        idle();
        // The about dialog is found by its "dialog" tag, and its description starts with the
        // version line.
        DialogFragment about = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView description = about.getView().findViewById(R.id.aboutDescription);
        assertTrue(description.getText().toString().startsWith("Versão: 1.0\n"));

        // "Sair" asks for confirmation. Confirming removes cpf and userDisplayName, starts
        // LoginActivity and finishes this activity.
        withText(home.findViewById(R.id.fragmentContainer), "Sair").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.contains("cpf"));
        assertFalse(prefs.contains("userDisplayName"));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // The next public user lists only her own tickets (none), not João's cached ones.
        prefs.edit().putString("cpf", "98765432100").putString("userDisplayName", "Ana Costa").apply();
        // A new activity is built for the second cpf after the first one finished, and its ticket
        // adapter must hold no rows.
        home = Robolectric.buildActivity(PublicHomeActivity.class).setup().get();
        idle();
        assertEquals(0, ((ListView) home.findViewById(R.id.list_ticket)).getAdapter().getCount());
    }
}
