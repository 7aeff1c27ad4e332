/*
 * Settings screen that shows the stored user display name and the app version, plus a button that
 * unlinks the device after the user confirms. Its options menu opens an about dialog as a
 * DialogFragment. The stored values come from the "profile_info" preferences, opened on first use
 * through the attached activity, so getSettings and revoke both need the fragment to be attached.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.service.GoviSecurityService;
import br.gov.tordetra.govi.ui.activity.LoginActivity;

public class PublicSettingsFragment extends Fragment {

    private static final String TAG = PublicSettingsFragment.class.getCanonicalName();

    SharedPreferences settings;

    /**
     * Set in both onAttach overloads; the cast throws ClassCastException if the host is not a
     * FragmentActivity.
     */
    protected FragmentActivity mActivity;

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mActivity = (FragmentActivity) context;
        }
        Log.d(TAG, "onAttach context");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.public_home_settings, container, false);

        // Yields null when no name is stored, and TextView shows null as empty text.
        String userName = getSettings().getString("userDisplayName", null);
        ((TextView) rootView.findViewById(R.id.username)).setText(userName);

        TextView version = (TextView) rootView.findViewById(R.id.version);
        // Shown as "-" when the package lookup throws.
        String versionName = "-";
        try {
            versionName = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getApplicationContext().getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to obtain version name.");
        }
        version.setText(versionName);

        Button revoke = (Button) rootView.findViewById(R.id.btn_revoke);
        revoke.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // asks for confirmation before unlinking the device

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // On Lollipop and later the dialog body comes from a layout; older versions get a
                // title and message set in code. Both offer the same two buttons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setView(R.layout.home_revoke_dialog)
                            .setPositiveButton(R.string.settings_revoke_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // revoke() runs only from the positive button; the negative
                                    // button just lets the dialog close.
                                    revoke();
                                }
                            })
                            .setNegativeButton(R.string.settings_revoke_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // DO Nothing.
                                }
                            });
                } else {
                    builder.setTitle("Oh! não ;)")
                            .setMessage("Você irá desvincular este dispositivo do Govi?")
                            .setPositiveButton(R.string.settings_revoke_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    revoke();
                                }
                            })
                            .setNegativeButton(R.string.settings_revoke_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // DO Nothing.
                                }
                            });

                }


                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.btn_about: {
                // DialogFragment.show() will take care of adding the fragment
                // in a transaction. We also want to remove any currently showing
                // dialog, so make our own transaction and take care of that here.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, so only one about dialog is open at a time. Adding the transaction
                // to the back stack lets Back undo it.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment = AboutDialogFragment.newInstance(1);
                newFragment.show(ft, "dialog");
                // Returning true marks the item as handled.
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public SharedPreferences getSettings() {
        if (settings == null) {
            // Same "profile_info" file that NotificationFragment uses.
            settings = mActivity.getSharedPreferences("profile_info", Context.MODE_PRIVATE);
        }
        return settings;
    }

    /**
     * Clears the stored "cpf" and "userDisplayName" (a null value removes the key) and wipes the
     * app's stored data and database, cached tickets included, as the internal unlink does, then
     * restarts at LoginActivity.
     */
    public void revoke() {

        // The stored data is wiped first, and then the preference keys are cleared.
        new GoviSecurityService(mActivity, getResources()).removeStoredData();
        SharedPreferences.Editor editor = getSettings().edit();

        editor.putString("cpf", null);
        editor.putString("userDisplayName", null);
        editor.apply();

        //executa login
        Intent intent = new Intent(mActivity.getApplicationContext(), LoginActivity.class);
        // These flags start LoginActivity as the only activity in a fresh task, and the current
        // host is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        mActivity.finish();

    }

}
