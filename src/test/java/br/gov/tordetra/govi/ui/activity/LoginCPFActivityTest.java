/*
 * Robolectric tests of CPF login. A CPF is typed on LoginCPFActivity and "Continuar" is clicked,
 * and the started intent shows which path the stub server's profile check chose: password entry,
 * registration, or the public home. Each later screen is built from that intent and driven the
 * same way, by typing into fields and clicking buttons found by their label. Results are read from
 * the preferences, the stub's records and the started intents.
 */
package br.gov.tordetra.govi.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import br.gov.tordetra.govi.GoviTestCase;
import br.gov.tordetra.govi.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginCPFActivityTest extends GoviTestCase {

    private static void type(Activity activity, int field, String text) {
        EditText editText = activity.findViewById(field);
        // Focus is moved to the field before the text is set, as a user's typing would do.
        shadowOf(activity).setCurrentFocus(editText);
        editText.setText(text);
    }

    private static void click(Activity activity, String button) {
        // The button is found by its visible label under the content view, and idle then lets the
        // request the click starts finish.
        withText(activity.findViewById(android.R.id.content), button).performClick();
        idle();
    }

    /** Types the CPF and continues; returns the screen the profile check opened, or null. */
    private Intent continueWithCpf(String cpf) {
        LoginCPFActivity activity = Robolectric.buildActivity(LoginCPFActivity.class).setup().get();
        type(activity, R.id.cpf_edittext, cpf);
        click(activity, "Continuar");
        // Null means the check opened no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String errorText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.error_textview)).getText().toString();
    }

    @Test
    public void invalidCpfIsRefusedBeforeAnyCheck() {
        LoginCPFActivity activity = Robolectric.buildActivity(LoginCPFActivity.class).setup().get();
        // The CPF is formatted with dots and a dash and is refused locally: the field shows an
        // error and no screen is started.
        type(activity, R.id.cpf_edittext, "123.456.789-00");
        click(activity, "Continuar");

        assertEquals("Favor verificar este campo. Valor inválido.",
                ((EditText) activity.findViewById(R.id.cpf_edittext)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sccdUserEntersThePasswordAndGoesHome() {
        // The formatted CPF reaches the password screen as digits only, in the usuario extra.
        Intent password = continueWithCpf("529.982.247-25");
        assertEquals(LoginCPFPasswordActivity.class.getName(), password.getComponent().getClassName());
        // Only the usuario extra is read here, and the next test builds the same intent by hand
        // from it.
        assertEquals("52998224725", password.getStringExtra("usuario"));

        LoginCPFPasswordActivity activity = Robolectric.buildActivity(LoginCPFPasswordActivity.class, password).setup().get();
        type(activity, R.id.password_edittext, "senha123");
        click(activity, "Entrar");

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored access token must be one the stub knows as a live session, not merely any
        // stored string.
        assertNotNull(stub.session(prefs.getString("access_token", null)));
        assertEquals("Maria Silva", prefs.getString("userDisplayName", null));
        assertEquals("52998224725", prefs.getString("userid", null));
    }

    @Test
    public void wrongPasswordIsShownAndAForgottenOneIsResent() {
        // Built directly with the usuario extra, skipping the CPF screen.
        Intent password = new Intent(context, LoginCPFPasswordActivity.class).putExtra("usuario", "52998224725");
        LoginCPFPasswordActivity activity = Robolectric.buildActivity(LoginCPFPasswordActivity.class, password).setup().get();
        type(activity, R.id.password_edittext, "errada");
        click(activity, "Entrar");
        assertEquals("CPF ou Senha estão incorretos. Favor verificar.", errorText(activity));
        // A wrong password keeps the user on this screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Map<String, Object> maria = stub.find("users", "cpf", "52998224725");
        // senhaReenviada is cleared first, so a true value after the click can only come from this
        // resend.
        maria.remove("senhaReenviada");
        click(activity, "Esqueci minha senha");
        assertEquals("A nova senha foi encaminhada para seu e-mail.", errorText(activity));
        assertEquals(true, maria.get("senhaReenviada"));
    }

    @Test
    public void unknownCpfRegistersAndOpensThePublicHome() {
        Intent register = continueWithCpf("390.533.447-05");
        assertEquals(LoginCPFRegisterUserActivity.class.getName(), register.getComponent().getClassName());

        LoginCPFRegisterUserActivity activity = Robolectric.buildActivity(LoginCPFRegisterUserActivity.class, register).setup().get();
        // Every field except the name is filled, so the first "Cadastrar" shows the name's
        // required-field error and starts nothing.
        type(activity, R.id.email_edittext, "joana@example.org");
        type(activity, R.id.phonenumber_edittext, "61999990000");
        type(activity, R.id.cep_edittext, "01310100");
        click(activity, "Cadastrar");
        assertEquals("Favor preencher este campo.", ((EditText) activity.findViewById(R.id.name_edittext)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the name is filled the same click succeeds, so the name was the only missing field.
        type(activity, R.id.name_edittext, "Joana Lima");
        click(activity, "Cadastrar");
        assertEquals(PublicHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The CPF is stored as digits only.
        assertEquals("39053344705", prefs.getString("cpf", null));
        assertEquals("Joana Lima", prefs.getString("userDisplayName", null));
        // The stub's publicUsers record confirms that the registration reached the server.
        assertEquals("Joana Lima", stub.find("publicUsers", "cpf", "39053344705").get("nome"));
    }

    @Test
    public void cpfWithoutServiceDeskAccessOpensThePublicHome() {
        // For this CPF the profile check opens the public home directly, with no password or
        // registration step.
        Intent home = continueWithCpf("111.444.777-35");

        assertEquals(PublicHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("11144477735", prefs.getString("cpf", null));
        assertEquals("João Souza", prefs.getString("userDisplayName", null));
    }
}
