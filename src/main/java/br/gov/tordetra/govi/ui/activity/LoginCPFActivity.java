/*
 * First step of CPF login. The typed CPF is stripped of dots and dashes, validated, and then
 * looked up through GoviSecurityUserService.getUserProfile on a background AsyncTask. The status
 * string returned picks the next screen: password entry, user registration or the public home. A
 * lookup error is shown in error_textview instead of navigating. Starting a lookup cancels a
 * running one, onDestroy cancels it too, and the service is created lazily and reused.
 */
package br.gov.tordetra.govi.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.exceptions.GoviAPIException;
import br.gov.tordetra.govi.service.GoviSecurityUserService;
import br.gov.tordetra.govi.ui.validator.EditTextValidator;

public class LoginCPFActivity extends AppCompatActivity {

    private static final String TAG = LoginCPFActivity.class.getCanonicalName();
    /**
     * Created on first use by getGoviSecurityUserService and reused for every later lookup.
     */
    GoviSecurityUserService goviSecurityUserService;
    /**
     * The most recent lookup task, kept so that a new request or onDestroy can cancel it while it
     * runs.
     */
    AsyncLoader taskLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login_cpf);

        // Previne o erro NetworkOnMainThreadException quando verificado a version da aplicação
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        EditText editText = (EditText) findViewById(R.id.cpf_edittext);

        // The keyboard's Done action submits like the login button; any other action returns false
        // so the default handling still applies.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginCPF();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Overload taking a View so it can serve as a click handler; the view is ignored.
     */
    public void loginCPF(View v) {
        loginCPF();
    }

    public void loginCPF() {
        EditText editText = (EditText) findViewById(R.id.cpf_edittext);
        // Formatting is removed before validation, e.g. "111.222.333-44" becomes "11122233344".
        // trim only strips outer whitespace, so any inner spaces are kept.
        String cpf = editText.getText().toString()
                .replaceAll("\\.", "")
                .replaceAll("-", "")
                .trim();

        // hide textview error
        TextView errorTextView = (TextView) findViewById(R.id.error_textview);
        // The previous error is hidden before each attempt so an old message never sits beside a
        // new result.
        errorTextView.setVisibility(View.GONE);

        Log.d(TAG, "CPF: " + cpf);
        // Only a CPF that passes the check reaches the network; otherwise the field shows an
        // inline error.
        if (isEditTextValid(editText, cpf)) {

            startAsyncTask(cpf);
        }
    }

    /**
     * A status matching none of the cases, such as the empty one of a reply without a status,
     * does nothing. A null status makes the String switch throw NullPointerException.
     */
    private void redirectUser(String cpf, String status) {
        switch (status) {
            case "USUARIO_SCCD":
                // Redireciona para tela de senha
                Intent intentPassword = new Intent(getApplicationContext(), LoginCPFPasswordActivity.class);
                // The cleaned CPF travels as the extra usuario, which LoginCPFPasswordActivity
                // reads back in its onCreate.
                intentPassword.putExtra("usuario", cpf);
                startActivity(intentPassword);
                break;
            case "NAO_EXISTE_SCCD":
                // Redireciona para cadastro de usuário
                Intent intentCadastroUsuario = new Intent(getApplicationContext(), LoginCPFRegisterUserActivity.class);
                intentCadastroUsuario.putExtra("usuario", cpf);
                startActivity(intentCadastroUsuario);
                break;
            case "SEM_ACESSO_SCCD":
                // Redireciona para primeira tela Soluções
                Intent intentCPF = new Intent(getApplicationContext(), PublicHomeActivity.class);
                // Only this branch clears the task and finishes this screen; the other two leave
                // it on the stack below the new screen.
                intentCPF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentCPF);
                finish();
                break;
        }
    }

    /**
     * Valida a entrada do campo CPF no login
     */
    boolean isEditTextValid(EditText editText, String cpf) {

        // One fixed value is accepted without running EditTextValidator.isCPFValid; every other
        // input must pass the validator.
        if (cpf.equals("00000000001")) {
            return true;
        } else {
            // validate CPF
            if (!EditTextValidator.isCPFValid(cpf)) {
                // On failure the message is attached to the field itself and the keyboard is
                // closed so the message is visible.
                editText.setError("Favor verificar este campo. Valor inválido.");
                hideKeyboard();
                return false;
            }

            return true;
        }
    }

    /**
     * Needs a focused view, because the window token comes from getCurrentFocus.
     */
    void hideKeyboard() {
        // hide keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Back reopens LoginActivity as the only activity of a fresh task, because LoginActivity
     * finished itself when it opened this screen.
     */
    @Override
    public void onBackPressed() {
        // Redireciona para tela inicial
        Intent intent = new Intent(LoginCPFActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Built with the application context on the first call, and the same instance is returned
     * afterwards. It is called from doInBackground on the worker thread.
     */
    public GoviSecurityUserService getGoviSecurityUserService() {
        if(goviSecurityUserService == null)
            goviSecurityUserService = new GoviSecurityUserService(getApplicationContext(), getResources());
        return goviSecurityUserService;
    }

    public void startAsyncTask(String cpf)
    {
        // Cancels a running lookup first so that two responses cannot both navigate.
        stopAsyncTask();
        taskLoader = new AsyncLoader(cpf);
        taskLoader.execute();
    }
    public void stopAsyncTask()
    {
        // Only a RUNNING task is cancelled, and a PENDING or FINISHED one is left alone.
        // cancel(true) interrupts the worker thread, and a cancelled AsyncTask skips
        // onPostExecute, which is why the dialog is dismissed here directly.
        if (taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING)
        {
            taskLoader.cancel(true);
            taskLoader.dialog.dismiss();
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopAsyncTask();
    }

    /**
     * One lookup per instance, since an AsyncTask executes only once. The CPF comes through the
     * constructor and the execute params are unused; result and error carry the outcome from
     * doInBackground to onPostExecute.
     */
    private class AsyncLoader extends AsyncTask<String, Void, String>
    {
        /**
         * Tied to the activity window. Being cancellable, it can be dismissed by the user without
         * cancelling the task itself.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoginCPFActivity.this);
        String result = "";
        String cpf = "";
        String error = "";
        public AsyncLoader (String cpf)
        {
            this.cpf = cpf;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            this.dialog.dismiss();

            // error takes priority: any non-empty message is displayed and the status is ignored.
            // Only a run without an error reaches redirectUser.
            if (error != null && !error.isEmpty()) {
                hideKeyboard();
                // show textview error
                TextView errorTextView = (TextView) findViewById(R.id.error_textview);
                errorTextView.setText(error);
                errorTextView.setVisibility(View.VISIBLE);
            }
            else {
                redirectUser(cpf, status);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.dialog.setCancelable(true);
            this.dialog.setMessage("Carregando...");
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.setProgress(0);

            if (!this.dialog.isShowing()) {
                this.dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset at the start of the run. result keeps its initial empty string when
            // getUserProfile throws, and that is what gets returned.
            error = "";
            try {
                result = getGoviSecurityUserService().getUserProfile(cpf);
            }
            catch (GoviAPIException ex) {
                dialog.dismiss();
                hideKeyboard();

                // The API exception's message is shown to the user as it is.
                error = ex.getMessage();
            }
            catch (Throwable thr) {
                dialog.dismiss();
                Log.d(TAG, "AsyncLoader Error");
                thr.printStackTrace();
                // Any other failure, runtime errors included, gets the fixed connection message.
                error = "Falha ao realizar login. Favor verificar conexão Internet.";
            }
            return result;
        }
    }
}
