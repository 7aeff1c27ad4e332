/*
 * Registers a new public user: it collects name, email, CEP and phone, pairs them with the CPF
 * handed in by the launching intent, and sends them through the security service.
 * registerPublicUser reads the form and runs isEditTextValid, which marks every bad field. A valid
 * form becomes a PublicUser that is passed to startAsyncTask. AsyncLoader shows a progress dialog,
 * calls the service off the main thread and returns an error string, where an empty one means
 * success. On success the whole task is replaced by PublicHomeActivity; otherwise the message
 * appears in the error view and the form stays for another try.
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
import br.gov.tordetra.govi.model.PublicUser;
import br.gov.tordetra.govi.service.GoviSecurityUserService;
import br.gov.tordetra.govi.ui.validator.EditTextValidator;

public class LoginCPFRegisterUserActivity extends AppCompatActivity {

    private static final String TAG = LoginCPFRegisterUserActivity.class.getCanonicalName();

    GoviSecurityUserService goviSecurityUserService;
    /**
     * Holds at most one registration task; startAsyncTask stops a running one before replacing it.
     */
    AsyncLoader taskLoader;
    /**
     * Set from the "usuario" extra in onCreate and copied into every PublicUser this screen
     * submits.
     */
    String cpf = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide Action Bar
        getSupportActionBar().hide(); //hide the title bar

        setContentView(R.layout.activity_login_cpf_register_user);

        // Lifts all StrictMode thread checks, so blocking work on this thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing the translucent flag and enabling system bar backgrounds are both needed
            // for setStatusBarColor to take effect; the transparent color lets the layout show
            // behind the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Precondition: the launching intent must carry extras, because getExtras() returns null
        // otherwise and this line throws. A missing "usuario" key leaves cpf null.
        cpf = getIntent().getExtras().getString("usuario");

        EditText cep = (EditText) findViewById(R.id.cep_edittext);
        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the CEP field submits the form. Returning true
                // consumes the action, and any other action returns false so default handling goes
                // on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registerPublicUser();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * This overload takes the clicked View so a click handler can start the same flow; the view
     * itself is ignored.
     */
    public void registerPublicUser(View v) {
        registerPublicUser();
    }

    public void registerPublicUser() {
        TextView errorTextView = (TextView) findViewById(R.id.error_textview);
        // Hides any error left from an earlier failed attempt before validating again.
        errorTextView.setVisibility(View.GONE);

        EditText name = (EditText) findViewById(R.id.name_edittext);
        EditText email = (EditText) findViewById(R.id.email_edittext);
        EditText cep = (EditText) findViewById(R.id.cep_edittext);
        EditText phone = (EditText) findViewById(R.id.phonenumber_edittext);

        // Stops with no request when any field fails; the failing fields already carry their error
        // marks.
        if (!isEditTextValid(name, email, cep, phone))
            return;

        PublicUser publicUser = new PublicUser();
        publicUser.setCPF(cpf);
        // The name is sent untrimmed while email, CEP and phone are trimmed. Hyphens are removed
        // from the CEP, so "01310-100" is sent as "01310100".
        publicUser.setName(name.getText().toString());
        publicUser.setEmail(email.getText().toString().trim());
        publicUser.setCEP(cep.getText().toString().replaceAll("-", "").trim());
        publicUser.setCompletePhoneNumber(phone.getText().toString().trim());

        startAsyncTask(publicUser);
    }

    /**
     * Runs every check instead of stopping at the first failure, so each bad field is marked in
     * one pass. A later check on the same field overwrites the earlier message: an empty phone
     * first gets the fill-in message, then fails "\\d+" and ends up showing the invalid-value
     * message. Returns true only when no check failed.
     */
    boolean isEditTextValid(EditText name, EditText email, EditText cep, EditText phone) {

        boolean isValid = true;

        if (name.getText().toString().trim().length() == 0) {
            name.setError("Favor preencher este campo.");

            isValid = false;
        }

        // Any digit anywhere rejects the name, so "Ana 2" is refused. An empty name does not
        // match, so it keeps the fill-in message.
        if (name.getText().toString().trim().matches(".*\\d+.*")) {
            name.setError("Favor verificar este campo. Valor inválido.");

            isValid = false;
        }

        if (email.getText().toString().trim().length() == 0) {
            email.setError("Favor preencher este campo.");

            isValid = false;
        }

        if (!EditTextValidator.isEmailValid(email.getText().toString().trim())) {
            email.setError("Favor verificar este campo. Valor inválido.");

            isValid = false;
        }

        if (phone.getText().toString().trim().length() == 0) {
            phone.setError("Favor preencher este campo.");

            isValid = false;
        }

        // Only digits are accepted, so a phone typed as "11 99999-0000" fails because of the space
        // and the hyphen.
        if (!phone.getText().toString().trim().matches("\\d+")) {
            phone.setError("Favor verificar este campo. Valor inválido.");

            isValid = false;
        }

        if (cep.getText().toString().trim().length() == 0) {
            cep.setError("Favor preencher este campo.");

            isValid = false;
        }

        // Hyphens are stripped first, as for isCEPValid, so a CEP such as "01310-100" passes.
        if (!cep.getText().toString().replaceAll("-", "").trim().matches("\\d+")) {
            cep.setError("Favor verificar este campo. Valor inválido.");

            isValid = false;
        }

        if (!EditTextValidator.isCEPValid(cep.getText().toString().replaceAll("-", "").trim())) {
            cep.setError("Favor verificar este campo. Valor inválido.");

            isValid = false;
        }

        // Hides the keyboard so it does not cover the error marks on the fields.
        if (!isValid)
            hideKeyboard();

        return isValid;
    }

    void hideKeyboard() {
        // Check if no view has focus:
        View focusedView = getCurrentFocus();
        // getCurrentFocus() returns null when no view has focus, and the focused view's window
        // token is needed to close the keyboard.
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to LoginActivity as the only activity in a fresh task instead of stepping
        // back through earlier screens.
        Intent loginActivity = new Intent(this, LoginActivity.class);
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivity);
        finish();
    }

    /**
     * Created lazily on first use with the application context and reused by later calls on this
     * activity.
     */
    public GoviSecurityUserService getGoviSecurityUserService() {
        if (goviSecurityUserService == null) {
            goviSecurityUserService = new GoviSecurityUserService(this.getApplicationContext(), this.getResources());
        }

        return goviSecurityUserService;
    }

    public void startAsyncTask(PublicUser publicUser) {
        this.stopAsyncTask();
        this.taskLoader = new AsyncLoader(publicUser);
        this.taskLoader.execute();
    }

    public void stopAsyncTask() {
        // Only a RUNNING task is cancelled, so a pending or finished one is left alone. A
        // cancelled AsyncTask skips onPostExecute, so the dialog has to be dismissed here.
        if (this.taskLoader != null && this.taskLoader.getStatus() == AsyncTask.Status.RUNNING) {
            this.taskLoader.cancel(true);
            this.taskLoader.dialog.dismiss();
            Log.d(TAG, "Asynctask interrupted");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stopping the task here keeps a destroyed screen from getting the result or leaving its
        // dialog shown.
        this.stopAsyncTask();
    }

    /**
     * Runs one registration for the PublicUser given to the constructor. The execute parameters
     * are unused, and the result string carries the error text.
     */
    private class AsyncLoader extends AsyncTask<String, Void, String> {

        private final ProgressDialog dialog = new ProgressDialog(LoginCPFRegisterUserActivity.this);
        PublicUser publicUser = new PublicUser();
        String error = "";

        public AsyncLoader(PublicUser publicUser) {
            this.publicUser = publicUser;
        }

        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            dialog.dismiss();

            // A null or empty result means registerPublicUser returned without throwing.
            if (error == null || error.isEmpty()) {
                // no error
                Intent publicHomeActivityIntent = new Intent(getApplicationContext(), PublicHomeActivity.class);
                // The new-task and clear-task flags drop this screen and the ones behind it,
                // leaving PublicHomeActivity alone on the back stack.
                publicHomeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(publicHomeActivityIntent);
                finish();
            } else {
                hideKeyboard();
                TextView errorTextView = (TextView) findViewById(R.id.error_textview);
                errorTextView.setText(error);
                errorTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Back can dismiss the dialog, but that only closes the dialog and the task keeps
            // running.
            this.dialog.setCancelable(true);
            this.dialog.setMessage("Carregando...");
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.setProgress(0);

            if (!this.dialog.isShowing())
                this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            this.error = "";

            try {
                getGoviSecurityUserService().registerPublicUser(publicUser);

            } catch (GoviAPIException goviAPIException) {
                this.dialog.dismiss();
                // The GoviAPIException's own message is what the user sees as the error.
                this.error = goviAPIException.getMessage();

            } catch (Throwable t) {
                this.dialog.dismiss();
                Log.d(TAG, "AsyncLoader Error");
                t.printStackTrace();

                // Any other failure shows its message, or a default connection-failure text when
                // the throwable has none.
                this.error = t.getMessage() != null ? t.getMessage() : "Falha ao realizar cadastro. Favor verificar conexão Internet.";
            }

            return this.error;
        }
    }

}
