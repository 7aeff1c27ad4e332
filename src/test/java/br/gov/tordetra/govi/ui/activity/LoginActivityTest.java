/*
 * Robolectric tests of the launcher screen's start-up decisions. launch checks that the package's
 * launch intent names LoginActivity and then builds it. next reads which activity, if any, the
 * screen then started. Session state is set up in shared preferences and on the stub server before
 * each launch, so each test shows how stored tokens, a stored public CPF, the stored API version,
 * and expired or revoked tokens steer the start.
 */
package br.gov.tordetra.govi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.stub.GoviStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends GoviTestCase {

    private LoginActivity launch() {
        // Starting from the real launch intent also checks that LoginActivity is the app's entry
        // point.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static String next(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so a test asserts that the login screen stays
        // with assertNull.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void startWithoutSessionOffersQrCodeAndCpfLogin() {
        LoginActivity activity = launch();
        assertNull(next(activity));
        View root = activity.findViewById(android.R.id.content);

        // withText finds the view under root that shows that label.
        withText(root, "Entrar com QR Code").performClick();
        assertEquals(DecoderActivity.class.getName(), next(activity));
        withText(root, "Entrar com CPF").performClick();
        assertEquals(LoginCPFActivity.class.getName(), next(activity));
        // Offering the choices must not store a token by itself.
        assertFalse(prefs.contains("access_token"));
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void startWithStoredTokenGoesToHome() {
        logIn("52998224725");
        assertEquals(HomeActivity.class.getName(), next(launch()));
    }

    @Test
    public void startWithStoredPublicCpfGoesToPublicHome() {
        // A stored cpf and display name, with no access token, stand for a public user's session.
        prefs.edit().putString("cpf", "11144477735").putString("userDisplayName", "João Souza").apply();
        assertEquals(PublicHomeActivity.class.getName(), next(launch()));
    }

    @Test
    public void apiVersionUpdateRunsOnceAndNotAtTheNextStart() {
        Map<String, Object> maria = logIn("52998224725").user;
        maria.remove("apiVersion");
        // Removing the stored version makes the start run the version update, which sets
        // apiVersion on the server user and version in the preferences.
        prefs.edit().remove("version").apply();

        launch();
        assertEquals("v1", maria.get("apiVersion"));
        assertEquals("v1", prefs.getString("version", null));

        // The second launch finds "v1" already stored and makes no update call, so the server
        // field removed here stays absent.
        maria.remove("apiVersion");
        launch();
        assertNull(maria.get("apiVersion"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() {
        GoviStubServer.Session session = logIn("52998224725");
        String expired = session.accessToken;
        session.user.remove("apiVersion");
        // Every access token expires on the stub, so the start's first authenticated call must
        // refresh the token and then retry.
        stub.expireAccessTokens();
        prefs.edit().remove("version").apply();

        assertEquals(HomeActivity.class.getName(), next(launch()));
        // The refresh replaced the access token, and the new pair is what the preferences now
        // hold.
        assertNotEquals(expired, session.accessToken);
        assertEquals(session.accessToken, prefs.getString("access_token", null));
        assertEquals(session.refreshToken, prefs.getString("refresh_token", null));
        // apiVersion being set again shows that the retried call was the version update, done with
        // the refreshed token.
        assertEquals("v1", session.user.get("apiVersion"));
    }

    @Test
    public void refusedRefreshClearsTheSession() {
        logIn("52998224725");
        // Revoking all tokens makes the refresh fail as well, not just the access token.
        stub.revokeAll();
        prefs.edit().remove("version").apply();

        // With the session cleared, the login screen stays and starts nothing.
        assertNull(next(launch()));
        assertFalse(prefs.contains("access_token"));
        assertFalse(prefs.contains("refresh_token"));
        assertFalse(prefs.contains("BASE_URL"));
    }
}
