/*
 * Robolectric tests of the settings section of HomeActivity. Each test logs in through the stub
 * first, then openSettings builds the activity and picks settings in the drawer. The tests flip
 * the push switch and check the session's push id and the allowed_push preference. They also open
 * the about dialog, make a call fail by revoking the session, and unlink the device. After
 * unlinking, the stub session, the stored tokens and the local database are gone and LoginActivity
 * is started.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.stub.GoviStubServer;
import br.gov.tordetra.govi.ui.activity.HomeActivity;
import br.gov.tordetra.govi.ui.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends GoviTestCase {

    /** HomeActivity with "Configurações" picked in its drawer. */
    private HomeActivity openSettings() {
        // Does not log in; each test calls logIn first, so the activity starts with a session.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the menu handled the item.
        assertTrue(drawer.getMenu().performIdentifierAction(R.id.navigation_settings, 0));
        idle();
        assertEquals("Configurações", activity.getTitle().toString());
        return activity;
    }

    @Test
    public void showsNameAndVersionAndPushSwitchSendsThePushId() {
        GoviStubServer.Session session = logIn("52998224725");
        // The push id stored here is what turning the switch back on must send.
        prefs.edit().putString("push_id", "push-maria-1").apply();
        HomeActivity activity = openSettings();
        assertEquals("Maria Silva", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        Switch push = activity.findViewById(R.id.allowed_push_switch);
        assertTrue(push.isChecked());
        push.performClick();
        // Turning the switch off clears the push id the session holds.
        assertEquals("", session.pushId);
        // The default true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean("allowed_push", true));
        push.performClick();
        assertEquals("push-maria-1", session.pushId);
        // Likewise, the default false means true was written.
        assertTrue(prefs.getBoolean("allowed_push", false));

        shadowOf(activity).clickMenuItem(R.id.btn_about);
        idle();
        // The about dialog is found by its tag as a support DialogFragment.
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView description = about.getView().findViewById(R.id.aboutDescription);
        assertTrue(description.getText().toString().startsWith("Versão: 1.0\n"));
    }

    @Test
    public void pushSwitchFlipsBackWhenTheCallFails() {
        GoviStubServer.Session session = logIn("52998224725");
        prefs.edit().putBoolean("allowed_push", true).apply();
        HomeActivity activity = openSettings();
        // Revoking the session makes the switch's call fail.
        stub.revoke(session);

        Switch push = activity.findViewById(R.id.allowed_push_switch);
        push.performClick();
        // The switch flips back on and the preference keeps true.
        assertTrue(push.isChecked());
        assertTrue(prefs.getBoolean("allowed_push", false));
        assertEquals("Falha ao desabilitar notificação. Favor verificar conexão Internet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unlinkDeviceRevokesWipesAndReturnsToLogin() {
        GoviStubServer.Session session = logIn("52998224725");
        HomeActivity activity = openSettings();
        assertTrue(context.getDatabasePath("govi.db").exists());

        activity.findViewById(R.id.btn_revoke).performClick();
        // A support AlertDialog is not an android.app.AlertDialog, so it is taken from
        // ShadowDialog.getLatestDialog.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(stub.session(session.accessToken));
        assertNull(prefs.getString("access_token", null));
        assertNull(prefs.getString("refresh_token", null));
        assertFalse(context.getDatabasePath("govi.db").exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The activity finishes, so the user cannot go back into the unlinked session.
        assertTrue(activity.isFinishing());
    }
}
