/*
 * Robolectric tests of the public ticket screens: the ticket list in PublicHomeActivity, the
 * ticket detail, and the new-ticket form opened from a scanned QR code. openPublicHome writes a
 * CPF and display name to prefs before building the activity, and the intent it gets, which may be
 * null, decides what opens. rows reads the id line of each freshly drawn row. ticketQr builds the
 * payload around a chosen timestamp, so one test can send a current code and another an old one
 * that the stub refuses. With a session, the scan leads to HomeActivity and the ticket is filed
 * under the user's CPF.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.stub.GoviStubServer;
import br.gov.tordetra.govi.ui.activity.HomeActivity;
import br.gov.tordetra.govi.ui.activity.PublicHomeActivity;
import br.gov.tordetra.govi.ui.activity.TicketDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketFragmentTest extends GoviTestCase {

    /**
     * ' às ' is quoted literal text; the first ten characters, dd/MM/yyyy, hold the date alone.
     */
    private static final String DATE = "dd/MM/yyyy' às 'HH:mm";

    private PublicHomeActivity openPublicHome(String cpf, String name, Intent intent) {
        // Written before the activity is built, so it starts with this CPF and name.
        prefs.edit().putString("cpf", cpf).putString("userDisplayName", name).apply();
        PublicHomeActivity home = Robolectric.buildActivity(PublicHomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    /** The rows the list shows, as drawn by its adapter. */
    private static List<TextView> rows(PublicHomeActivity home) {
        ListView list = home.findViewById(R.id.list_ticket);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.msg_id));
        }
        return rows;
    }

    /** Drawn in bold: a bold typeface, or the bold that the paint adds to one without it. */
    private static boolean bold(TextView row) {
        // && binds before ||, so this reads as (bold bit set) or fake bold; the bit test also
        // accepts BOLD_ITALIC, which carries the BOLD bit.
        return row.getTypeface() != null && (row.getTypeface().getStyle() & Typeface.BOLD) != 0 || row.getPaint().isFakeBoldText();
    }

    /**
     * Only the timestamp varies; detalhamentoDemanda becomes the description later found on the
     * ticket.
     */
    private static String ticketQr(long timestamp) {
        return "{\"tipo\":\"public_ticket\",\"sistema\":\"Portal X\",\"friendlyMessage\":\"Abrir chamado de acesso\","
                + "\"assinatura\":\"abc123\",\"timestamp\":" + timestamp + ",\"validTimeout\":300,"
                + "\"ticketDetails\":{\"catalogo\":\"CAT01\",\"offeringNumber\":\"OFF123\",\"detalhamentoDemanda\":\"Solicito acesso ao Portal X\","
                + "\"camposExtras\":[{\"pmscoffdialogid\":\"campo1\",\"value\":\"valor1\"}]}}";
    }

    @Test
    public void listsTheTicketsNewestFirstSearchesAndOpensOneMarkingItRead() {
        PublicHomeActivity home = openPublicHome("11144477735", "João Souza", null);
        List<TextView> rows = rows(home);
        assertEquals(2, rows.size());
        assertEquals("SR0012346 (Em andamento)", rows.get(0).getText().toString());
        assertEquals("SR0012345 (Resolvido)", rows.get(1).getText().toString());
        // Both tickets start unread, so both are bold.
        assertTrue(bold(rows.get(0)) && bold(rows.get(1)));

        SearchView search = home.findViewById(R.id.search_ticket);
        // Only SR0012345 contains 12345; SR0012346 does not.
        search.setQuery("12345", true);
        rows = rows(home);
        assertEquals(1, rows.size());
        assertEquals("SR0012345 (Resolvido)", rows.get(0).getText().toString());

        ListView list = home.findViewById(R.id.list_ticket);
        // Clicking the row starts TicketDetailActivity, and its intent is then used to build that
        // activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        TicketDetailActivity activity = Robolectric.buildActivity(TicketDetailActivity.class, detail).setup().get();
        assertEquals("SR0012345", text(activity, R.id.ticketTitle));
        assertEquals("Acesso ao Portal", text(activity, R.id.ticketClassification));
        Map<String, Object> seeded = stub.find("tickets", "numero", "SR0012345");
        // Only the first ten characters, the dd/MM/yyyy part, are compared, so the hour shown does
        // not matter.
        assertEquals(new SimpleDateFormat(DATE).format(new Date(GoviStubServer.date(seeded.get("dtEmissao")))).substring(0, 10),
                text(activity, R.id.ticketCreatedDate).substring(0, 10));
        assertEquals("Solicito acesso ao Portal X", text(activity, R.id.ticketDescription));
        assertEquals("Acesso liberado.", text(activity, R.id.ticketSolution));

        // Searching again redraws the rows; the ticket opened above is no longer bold, so opening
        // it marked it read.
        search.setQuery("12345", true);
        assertFalse(bold(rows(home).get(0)));
    }

    @Test
    public void ticketQrCodeIsSentAndTheNewTicketJoinsTheList() {
        long timestamp = System.currentTimeMillis();
        // Without a session, the activity that handled the scan starts PublicHomeActivity.
        Intent started = shadowOf(scan(ticketQr(timestamp))).getNextStartedActivity();
        assertEquals(PublicHomeActivity.class.getName(), started.getComponent().getClassName());

        PublicHomeActivity home = openPublicHome("98765432100", "Ana Costa", started);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NewTicketFragment);
        assertEquals("Portal X", text(home, R.id.ticketSystem));
        assertEquals("Abrir chamado de acesso", text(home, R.id.ticketFriendlyMessage));
        // The form shows the QR timestamp in the DATE format.
        assertEquals(new SimpleDateFormat(DATE).format(new Date(timestamp)), text(home, R.id.ticketDate));

        withText(home.findViewById(R.id.fragmentContainer), "Enviar").performClick();
        idle();
        // The number the app got back for the sent ticket.
        String number = text(home, R.id.ticketID);
        Map<String, Object> created = stub.find("tickets", "numero", number);
        assertNotNull(created);
        // The ticket is filed under the CPF in prefs, and its description is the payload's
        // detalhamentoDemanda.
        assertEquals("98765432100", created.get("cpf"));
        assertEquals("Solicito acesso ao Portal X", created.get("descricao"));

        withText(home.findViewById(R.id.fragmentContainer), "OK").performClick();
        idle();
        List<TextView> rows = rows(home);
        assertEquals(1, rows.size());
        // Back on the list, the new ticket is the only one for this CPF, in status Aberto.
        assertEquals(number + " (Aberto)", rows.get(0).getText().toString());
    }

    @Test
    public void ticketQrCodeOfALoggedInUserIsSentUnderTheUserId() {
        logIn("52998224725");
        Intent started = shadowOf(scan(ticketQr(System.currentTimeMillis()))).getNextStartedActivity();
        // With a session, the scan opens HomeActivity instead.
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started).setup().get();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NewTicketFragment);
        withText(home.findViewById(R.id.fragmentContainer), "Enviar").performClick();
        idle();
        Map<String, Object> created = stub.find("tickets", "numero", text(home, R.id.ticketID));
        // The ticket carries the logged-in user's CPF; this test wrote no CPF to prefs.
        assertEquals("52998224725", created.get("cpf"));
    }

    @Test
    public void expiredTicketQrCodeIsRefusedWithTheMessageOfTheServer() {
        // 10L * 24 * 60 * 60 * 1000 ms puts the timestamp ten days back.
        long timestamp = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;
        // Puts the payload straight into the intent as content, without going through the scanner.
        Intent started = new Intent(context, PublicHomeActivity.class).putExtra("content", ticketQr(timestamp));
        PublicHomeActivity home = openPublicHome("98765432100", "Ana Costa", started);
        int tickets = stub.records("tickets").size();

        withText(home.findViewById(R.id.fragmentContainer), "Enviar").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("QR Code expirado. Gere um novo QR Code no sistema.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Reenviar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancelar", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The refused send added no ticket to the stub.
        assertEquals(tickets, stub.records("tickets").size());
    }
}
