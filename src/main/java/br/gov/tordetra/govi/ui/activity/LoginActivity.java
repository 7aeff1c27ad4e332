/*
 * Entry login screen. It installs a default uncaught exception handler, shows an error box when
 * the launching intent carries login_error, and lays out the QR-code and CPF login choices. It
 * then reads the profile_info preferences to pick the next step: if the stored version is not v1
 * it asks GoviSecurityLoginService to update the API version and stores v1 only when that
 * succeeds. A stored non-empty cpf starts PublicHomeActivity and a stored access_token starts
 * HomeActivity, each in a cleared new task. Without a token it sets allowed_push to true, and the
 * two button handlers open the QR decoder or the CPF login screen.
 */
package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import br.gov.tordetra.govi.ExceptionHandler;
import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.service.GoviSecurityLoginService;
import br.gov.tordetra.govi.ui.helper.ErrorHelper;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Registered first in onCreate so that a crash on any thread without its own handler
            // during the rest of startup reaches ExceptionHandler along with this class name.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, LoginActivity.class.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        // Only the presence of the key counts; its value is never read.
        if (extras != null && extras.keySet().contains("login_error")) {
            ErrorHelper.messageBox(this, "Falha ao realizar login. Favor verificar conexão Internet.");
        }

        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        // Previne o erro NetworkOnMainThreadException quando verificado a version da aplicação
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The status bar colour calls need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing translucency and letting the window draw the bar backgrounds is what makes
            // setStatusBarColor take effect; the transparent colour lets the layout show behind
            // the bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Intancia o sistema de cache para verificar login do usuario
        SharedPreferences preferences = getSharedPreferences("profile_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Verifica se é necessário realizar update da API
        String apiVersion = preferences.getString("version", "v0");
        // A missing key reads as v0, so a first run always attempts the update. v1 is written only
        // when updateApiVersion returns true, so a failed attempt is retried on the next launch.
        // The call runs on the main thread, which the thread policy set above permits.
        if (!apiVersion.equalsIgnoreCase("v1")) {
            if (new GoviSecurityLoginService(getApplicationContext(), getResources()).updateApiVersion()) {
                editor.putString("version", "v1");
                editor.apply();
            }
        }

        // Verifica se usuário realizou login em algum serviço
        String cpf = preferences.getString("cpf", null);

        // An empty cpf counts as no login. This check and the token check below are independent,
        // so with both a cpf and a token stored, PublicHomeActivity and then HomeActivity are
        // started in that order.
        if (cpf != null && !cpf.isEmpty()) {
            // Redireciona para tela inicial de soluções
            Intent intentCPF = new Intent(LoginActivity.this, PublicHomeActivity.class);
            intentCPF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentCPF);
        }

        String access_token = preferences.getString("access_token", null);

        // Only null counts as logged out here; a stored empty token still leads to HomeActivity.
        if (access_token != null) {
            // Redireciona para tela inicial
            Intent intentPrsToken = new Intent(LoginActivity.this, HomeActivity.class);
            intentPrsToken.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentPrsToken);
        } else {
            // Autoriza notificações
            editor.putBoolean("allowed_push", true);
            editor.apply();
        }
    }

    @Override
    public void onBackPressed() {
        // Back just closes the login screen and skips the default handling.
        finish();
    }

    public void loginQRCode(View v) {
        // Redireciona para tela de captura do QR Code
        Intent intent = new Intent(LoginActivity.this, DecoderActivity.class);
        startActivity(intent);
    }

    public void loginCPF(View v) {
        // Redireciona para tela de login com CPF
        Intent intent = new Intent(LoginActivity.this, LoginCPFActivity.class);
        startActivity(intent);
        // The login screen closes here, and LoginCPFActivity's own back handler recreates it; the
        // QR route keeps this screen on the stack instead.
        finish();
    }
}
