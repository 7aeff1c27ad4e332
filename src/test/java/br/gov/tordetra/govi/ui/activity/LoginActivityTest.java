package br.gov.tordetra.govi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import br.gov.tordetra.govi.GoviTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends GoviTestCase {

    private LoginActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static String next(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void startWithoutSessionOffersQrCodeAndCpfLogin() {
        LoginActivity activity = launch();
        assertNull(next(activity));
        View root = activity.findViewById(android.R.id.content);

        withText(root, "Entrar com QR Code").performClick();
        assertEquals(DecoderActivity.class.getName(), next(activity));
        withText(root, "Entrar com CPF").performClick();
        assertEquals(LoginCPFActivity.class.getName(), next(activity));
        assertFalse(prefs.contains("access_token"));
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void startWithStoredTokenGoesToHome() {
        logIn("52998224725");
        assertEquals(HomeActivity.class.getName(), next(launch()));
    }
}
