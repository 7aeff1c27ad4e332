/*
 * Tests the app's FirebaseMessagingService by handing it RemoteMessages built from bundles. Each
 * test then checks the system notification the service posts, the intent that tapping it starts,
 * the local broadcasts it sends, the launcher badge and the open home list. push delivers a
 * message, tapped reads the latest notification's content intent, and broadcasts records each
 * action a local receiver gets. Receivers are registered before pushing so they catch the push's
 * broadcast.
 */
package br.gov.tordetra.govi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.activity.HomeActivity;
import br.gov.tordetra.govi.ui.activity.IncidentDetailActivity;
import br.gov.tordetra.govi.ui.activity.NotificationDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseMessagingServiceTest extends GoviTestCase {

    /** Plays the push host: hands the app's messaging service data and a title (none if null). */
    private static void push(String tipo, String title, String content) {
        Bundle bundle = new Bundle();
        // Left out when null, which plays a push with no type; the second test expects such a push
        // to be shown as a notice.
        if (tipo != null) {
            bundle.putString("tipo", tipo);
        }
        bundle.putString("content", content);
        // With a title, the bundle carries the notification keys that RemoteMessage reads as a
        // notification part; without one the message is data only, as the last test uses.
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
        }
        // setupService creates the service before the message is delivered; idle then runs the
        // work it posted to the main looper.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    /** The intent that tapping the app's last system notification starts. */
    private Intent tapped() {
        // Lists every notification posted during the test; the last one belongs to the latest
        // push.
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // getSavedIntent gives the intent wrapped by the PendingIntent without starting it.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    private List<String> broadcasts(String action) {
        // Filled as broadcasts arrive, so callers read its size after pushing.
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void aNoticePushIsShownOpensTheNoticeCountsOnTheBadgeAndReloadsTheOpenList() {
        // Clearing lidaPor on notices 101 and 103 leaves them unread for this user, so the badge
        // starts from two unread notices.
        stub.find("informes", "id", 101).put("lidaPor", new ArrayList<>());
        stub.find("informes", "id", 103).put("lidaPor", new ArrayList<>());
        // Registered before the push so the app's badge broadcast has a launcher receiver to
        // reach.
        showBadges();
        logIn("52998224725");
        // Home is opened first so the test can see whether the open list reloads after the push.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("id", 106);
        notice.put("tipo", "INFORME");
        notice.put("assunto", "Nova política de senhas");
        notice.put("dataPostagem", System.currentTimeMillis());
        notice.put("dataAlteracao", System.currentTimeMillis());
        notice.put("dataValidade", "+10d");
        notice.put("mensagem", "<p>As senhas passam a ter 12 caracteres.</p>");
        // The server starts once per JVM, so finally removes the added notice and leaves its
        // records unchanged for later tests.
        try {
            stub.records("informes").add(notice);
            // The content's id 106 matches the record just added, so the detail screen can load
            // it.
            push("INFORME", "Govi", "{\"id\":106,\"assunto\":\"Nova política de senhas\"}");

            // Two unread notices were listed; the badge counts the new one too.
            assertEquals(3, badge());
            ListView list = (ListView) home.findViewById(R.id.list_notification);
            // The new notice heads the list, which shows that the open list was fetched again
            // after the push.
            assertEquals("Nova política de senhas", ((br.gov.tordetra.govi.model.Notification) list.getAdapter().getItem(0)).getSubject());

            Intent tap = tapped();
            assertEquals(NotificationDetailActivity.class.getName(), tap.getComponent().getClassName());
            // Built from the tapped intent, so the screen gets exactly the extras the notification
            // carried.
            NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, tap).setup().get();
            idle();
            assertEquals("Nova política de senhas", ((TextView) detail.findViewById(R.id.notificationTitle)).getText().toString());
        } finally {
            stub.records("informes").remove(notice);
        }
    }

    @Test
    public void anIncidentPushOpensTheIncidentAndAnUntypedOneIsShownAsANotice() {
        List<String> incidents = broadcasts("updateIncidents");
        List<String> notices = broadcasts("updateNotifications");

        push("INCIDENTE", "Govi", "{\"ticketId\":\"RI000123\",\"titulo\":\"Queda do link\",\"status\":\"Em Atendimento\"}");
        Intent tap = tapped();
        assertEquals(IncidentDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("RI000123", tap.getStringExtra("ticketId"));
        // One incident push sends exactly one updateIncidents broadcast.
        assertEquals(1, incidents.size());

        push(null, "Govi", "{\"id\":107,\"assunto\":\"Aviso sem tipo\"}");
        tap = tapped();
        assertEquals(NotificationDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(107, tap.getIntExtra("id", 0));
        // Both receivers were registered before both pushes, so a count of one also shows that the
        // incident push sent no updateNotifications broadcast.
        assertEquals(1, notices.size());
    }

    @Test
    public void aDataOnlyPushIsShownToo() {
        List<String> incidents = broadcasts("updateIncidents");

        // No title is given, so only data reaches the service, and a notification must still be
        // posted.
        push("INCIDENTE", null, "{\"ticketId\":\"RI000124\",\"titulo\":\"Queda do link\"}");
        assertEquals("RI000124", tapped().getStringExtra("ticketId"));
        assertEquals(1, incidents.size());
    }
}
