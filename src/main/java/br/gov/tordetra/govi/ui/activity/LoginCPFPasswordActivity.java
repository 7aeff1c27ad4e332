/*
 * Second step of CPF login. It receives the CPF in the usuario extra, takes a password, and signs
 * in through GoviSecurityLoginService.loginCPF on a background AsyncTask; when that call returns
 * without throwing it opens HomeActivity in a cleared task. A second task asks the same service to
 * resend the password and always reports the outcome in error_textview. Each task returns an error
 * text that is empty on success, and its onPostExecute branches on that text on the UI thread.
 * Starting either task cancels a running task of the same kind, and onDestroy cancels both.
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
import br.gov.tordetra.govi.service.GoviSecurityLoginService;

public class LoginCPFPasswordActivity extends AppCompatActivity {

    private static final String TAG = LoginCPFPasswordActivity.class.getCanonicalName();
    /**
     * Set in onCreate from the usuario extra written by LoginCPFActivity, and used by both the
     * login and the password-reset request.
     */
    String cpf = "";
    GoviSecurityLoginService goviSecurityLoginService;
    AsyncLoader taskLoader;
    AsyncForgetPasswordLoader taskForgetPasswordLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login_cpf_password);

        // Previne o erro NetworkOnMainThreadException quando verificado a version da aplicação
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // getExtras() is null when the intent has no extras, so this screen has to be started with
        // usuario set.
        cpf = getIntent().getExtras().getString("usuario");
        EditText editText = (EditText) findViewById(R.id.password_edittext);

        // Done on the keyboard submits like the button; other actions fall through to the default
        // handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginCPFPassword();
                    return true;
                }
                return false;
            }
        });
    }

    public void loginCPFPassword(View v) {
        loginCPFPassword();
    }

    public void loginCPFPassword() {
        EditText editText = (EditText) findViewById(R.id.password_edittext);
        // Only outer whitespace is removed before sending. isEditTextValid re-reads the field and
        // trims it the same way, so the check and the request see the same value.
        String password = editText.getText().toString().trim();

        // hide textview error
        TextView errorTextView = (TextView) findViewById(R.id.error_textview);
        errorTextView.setVisibility(View.GONE);

        // A password that is too short stops here with an inline error, and nothing is sent.
        if (isEditTextValid(editText)) {
            startLoginAsyncTask(cpf, password);
        }
    }

    public void forgetPassword(View v) {
        // Uses the CPF from the intent; the password field plays no part in the reset request.
        startForgetPasswordAsyncTask(cpf);
    }

    /**
     * Valida a entrada do campo senha no login
     */
    boolean isEditTextValid(EditText editText) {
        String password = editText.getText().toString().trim();

        // Fewer than 4 characters after trimming counts as not filled in, e.g. "abc" (3) is
        // rejected while "abcd" passes. The field is then emptied so the user retypes the whole
        // password.
        if (password.length() < 4) {
            editText.setError("Favor preencher este campo.");
            clearEditText(editText);
            return false;
        }
        return true;
    }

    void clearEditText(EditText editText) {
        // The text is cleared before the keyboard is hidden, and hiding it needs a focused view,
        // as in hideKeyboard.
        editText.setText("");

        // hide keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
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
     * Back returns to the LoginActivity entry screen in a new, cleared task rather than to the CPF
     * step.
     */
    @Override
    public void onBackPressed() {
        // Redireciona para tela inicial
        Intent intent = new Intent(LoginCPFPasswordActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Created on first use and then shared by the login and password-reset tasks.
     */
    public GoviSecurityLoginService getGoviSecurityLoginService() {
        if(goviSecurityLoginService == null)
            goviSecurityLoginService = new GoviSecurityLoginService(getApplicationContext(), getResources());
        return goviSecurityLoginService;
    }

    public void startLoginAsyncTask(String cpf, String password)
    {
        // Cancels a running login before starting another, so only the newest attempt's result is
        // acted on.
        stopLoginAsyncTask();
        taskLoader = new LoginCPFPasswordActivity.AsyncLoader(cpf, password);
        taskLoader.execute();
    }

    public void startForgetPasswordAsyncTask(String cpf)
    {
        // Same replacement rule for the reset request, kept in its own field so it does not touch
        // a running login.
        stopForgetPasswordAsyncTask();
        taskForgetPasswordLoader = new LoginCPFPasswordActivity.AsyncForgetPasswordLoader(cpf);
        taskForgetPasswordLoader.execute();
    }

    public void stopLoginAsyncTask()
    {
        // Only RUNNING tasks are cancelled. cancel(true) interrupts the worker and a cancelled
        // task skips onPostExecute, so the spinner has to be dismissed here.
        if (taskLoader != null && taskLoader.getStatus() == AsyncTask.Status.RUNNING)
        {
            taskLoader.cancel(true);
            taskLoader.dialog.dismiss();
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    public void stopForgetPasswordAsyncTask()
    {
        // Same rule for the reset task, whose spinner is its dialogPassword field.
        if (taskForgetPasswordLoader != null && taskForgetPasswordLoader.getStatus() == AsyncTask.Status.RUNNING)
        {
            taskForgetPasswordLoader.cancel(true);
            taskForgetPasswordLoader.dialogPassword.dismiss();
            Log.d(TAG, "Asynctask ForgetPassword interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Both tasks are stopped so neither posts a result after the screen is gone.
        stopLoginAsyncTask();
        stopForgetPasswordAsyncTask();
    }

    /**
     * One login attempt per instance, with the CPF and password passed in through the constructor
     * while the execute params go unused. doInBackground returns the error text, so the status
     * seen by onPostExecute is empty on success.
     */
    private class AsyncLoader extends AsyncTask<String, Void, String>
    {
        private final ProgressDialog dialog = new ProgressDialog(LoginCPFPasswordActivity.this);
        String cpf = "";
        String password = "";
        String error = "";
        public AsyncLoader (String cpf, String password)
        {
            this.cpf = cpf;
            this.password = password;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            this.dialog.dismiss();

            // A non-empty status means failure and is shown in error_textview. Empty means
            // loginCPF returned normally, and HomeActivity then replaces the whole task.
            if (status != null && !status.isEmpty()) {
                hideKeyboard();
                // show textview error
                TextView errorTextView = (TextView) findViewById(R.id.error_textview);
                errorTextView.setText(status);
                errorTextView.setVisibility(View.VISIBLE);
            }
            else {
                Intent intentHomePage = new Intent(LoginCPFPasswordActivity.this, HomeActivity.class);
                intentHomePage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentHomePage);
                finish();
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
            error = "";
            try {
                // The return value is not used; success is simply the absence of an exception.
                getGoviSecurityLoginService().loginCPF(cpf, password);
            }
            catch (GoviAPIException ex) {
                dialog.dismiss();
                error = ex.getMessage();
            }
            catch (Throwable thr) {
                dialog.dismiss();
                Log.d(TAG, "AsyncLoader Error");
                thr.printStackTrace();
                // The throwable's own message is preferred here, and the fixed connection text is
                // used only when that message is null.
                error = thr.getMessage() != null ? thr.getMessage() : "Falha ao realizar login. Favor verificar conexão Internet.";
            }
            // Empty on a successful login, otherwise the exception message or, without one, the
            // generic failure text.
            return error;
        }
    }

    /**
     * Password resend for the CPF from the intent, following the same pattern as AsyncLoader but
     * with its own dialog, so the two tasks can be stopped separately.
     */
    private class AsyncForgetPasswordLoader extends AsyncTask<String, Void, String>
    {
        private final ProgressDialog dialogPassword = new ProgressDialog(LoginCPFPasswordActivity.this);
        String cpf = "";
        String error = "";
        public AsyncForgetPasswordLoader (String cpf)
        {
            this.cpf = cpf;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            this.dialogPassword.dismiss();

            // show textview message
            TextView errorTextView = (TextView) findViewById(R.id.error_textview);
            // The message view is shown on every outcome: the error text on failure, or a
            // confirmation that the new password was sent by e-mail on success.
            errorTextView.setVisibility(View.VISIBLE);
            hideKeyboard();

            if (status != null && !status.isEmpty()) {
                errorTextView.setText(status);
            }
            else {
                errorTextView.setText("A nova senha foi encaminhada para seu e-mail.");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.dialogPassword.setCancelable(true);
            this.dialogPassword.setMessage("Carregando...");
            this.dialogPassword.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialogPassword.setProgress(0);

            if (!this.dialogPassword.isShowing()) {
                this.dialogPassword.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            error = "";
            try {
                // Success is the call returning without an exception; nothing it returns is used.
                getGoviSecurityLoginService().forgetPassword(cpf);
            }
            catch (GoviAPIException ex) {
                dialogPassword.dismiss();

                error = ex.getMessage();
            }
            catch (Throwable thr) {
                dialogPassword.dismiss();
                Log.d(TAG, "AsyncForgetPasswordLoader Error");
                thr.printStackTrace();
                // The throwable's message comes first, and the fixed resend failure text is used
                // when that message is null.
                error = thr.getMessage() != null ? thr.getMessage() : "Falha ao reenviar senha. Favor verificar conexão Internet.";
            }
            return error;
        }
    }
}
