/*
 * Tests the QR code scanner: the base class's scan feeds decoded text to DecoderActivity, and each
 * test checks which screen is started next and what session data was stored. Login codes are JSON
 * with tipo, url and body fields, and the body carries the code that the test server accepts or
 * rejects.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class DecoderActivityTest extends GoviTestCase {

    /**
     * The code is placed between quotes without escaping, so it must contain no quote or
     * backslash.
     */
    private static String qrLogin(String code) {
        return "{\"tipo\":\"client_credentials\",\"url\":\"https://app.example\",\"body\":\"" + code + "\"}";
    }

    @Test
    public void qrCodeLoginStoresTheSessionAndOpensHome() {
        // The scanner's next started intent shows where the code led.
        Intent started = shadowOf(scan(qrLogin("qr-maria-valido"))).getNextStartedActivity();

        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The stored access token must match a live session on the test server.
        assertNotNull(stub.session(prefs.getString("access_token", null)));
        assertNotNull(prefs.getString("refresh_token", null));
        assertEquals("Maria Silva", prefs.getString("userDisplayName", null));
        // The base URL is taken from the url field of the QR code.
        assertEquals("https://app.example", prefs.getString("BASE_URL", null));
    }

    @Test
    public void expiredQrCodeReturnsToLoginWithTheError() {
        Intent started = shadowOf(scan(qrLogin("qr-maria-expirado"))).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // On failure no access token is stored.
        assertFalse(prefs.contains("access_token"));

        // Starting LoginActivity with the intent the scanner sent makes it show the error in a
        // dialog.
        Robolectric.buildActivity(LoginActivity.class, started).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Falha ao realizar login. Favor verificar conexão Internet.", message.getText().toString());
    }

    @Test
    public void anOrdinaryQrCodeThatIsNoGoviCodeReturnsToLogin() {
        // Neither a web address nor plain text is the app's JSON form, and both lead back to
        // login.
        for (String text : new String[] {"https://www.example.org/pagina", "Olá"}) {
            Intent started = shadowOf(scan(text)).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void publicCredentialsOpenThePublicHomeGreetingTheNameOfTheToken() {
        // A signed token's payload is Base64url without padding: this one holds a "_".
        String payload = Base64.encodeToString("{\"nome\":\"João Souza\",\"identity\":\"11144477735\"}".getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The body is shaped as three dot-separated parts, with the encoded payload in the middle.
        Intent started = shadowOf(scan("{\"tipo\":\"public_credentials\",\"url\":\"https://app.example\",\"body\":\"h." + payload + ".s\"}"))
                .getNextStartedActivity();
        assertEquals(PublicHomeActivity.class.getName(), started.getComponent().getClassName());

        PublicHomeActivity home = Robolectric.buildActivity(PublicHomeActivity.class, started).setup().get();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        TextView greeting = drawer.getHeaderView(0).findViewById(R.id.nav_header_greetings);
        // The drawer header greets the name held in the token's payload.
        assertEquals("João Souza", greeting.getText().toString());
        // The list asks the QR code's host for the tickets of the token's CPF.
        ListView list = home.findViewById(R.id.list_ticket);
        // Two tickets come back from the server for the token's identity.
        assertEquals(2, list.getAdapter().getCount());
    }
}
