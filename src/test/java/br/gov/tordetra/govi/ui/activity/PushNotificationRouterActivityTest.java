/*
 * Checks where PushNotificationRouterActivity sends the user for each kind of tapped push
 * notification. route builds the intent a tray notification carries: the PUSH_NOTIFICATION action
 * limited to this package, the "tipo" extra, one key/value extra and a "content" JSON that repeats
 * the pair. It then starts the router with that intent and returns the intent the router started.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.gov.tordetra.govi.GoviTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationRouterActivityTest extends GoviTestCase {

    /** Starts the router with the extras of a tapped tray notification; returns where it leads. */
    private Intent route(String tipo, String key, String value) {
        Intent tray = new Intent("br.gov.tordetra.govi.PUSH_NOTIFICATION").setPackage(context.getPackageName());
        // For ("INFORME", "id", "101"), the extras are tipo=INFORME, id="101" and
        // content={"id":"101"}.
        tray.putExtra("tipo", tipo).putExtra(key, value).putExtra("content", "{\"" + key + "\":\"" + value + "\"}");
        PushNotificationRouterActivity router = Robolectric.buildActivity(PushNotificationRouterActivity.class, tray).setup().get();
        // This is null if the router started nothing.
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void routesANoticeToItsDetailAnIncidentToItsDetailAndAnythingElseHome() {
        // The user logs in first, so routing happens inside a signed-in session.
        logIn("52998224725");

        Intent notice = route("INFORME", "id", "101");
        assertEquals(NotificationDetailActivity.class.getName(), notice.getComponent().getClassName());
        // The id arrives as the string "101" but comes out as an int extra, so the router converts
        // it.
        assertEquals(101, notice.getIntExtra("id", 0));
        assertTrue(notice.getBooleanExtra("from_push_router", false));

        Intent incident = route("INCIDENTE", "ticketId", "RI000123");
        assertEquals(IncidentDetailActivity.class.getName(), incident.getComponent().getClassName());
        assertEquals("RI000123", incident.getStringExtra("ticketId"));

        // A tipo that is neither of the two above, here MUDANCA, leads to HomeActivity.
        assertEquals(HomeActivity.class.getName(), route("MUDANCA", "id", "102").getComponent().getClassName());
    }
}
