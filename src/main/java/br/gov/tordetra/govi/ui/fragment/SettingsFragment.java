/*
 * Shows the signed-in user's display name and the app's version name, a switch for the push
 * permission stored under "allowed_push", and entry points to the group list and to unlinking the
 * device. The preferences and the security settings service are both created on first use by their
 * getters and cached in fields. getSettings reads through hostActivity, so it works only after
 * onAttach has run. The switch and revoke paths call the service and show an error message when it
 * returns false. A successful revoke drops the cached service, starts LoginActivity in a fresh
 * task and finishes the host activity.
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.service.GoviSecuritySettingsService;
import br.gov.tordetra.govi.ui.activity.LoginActivity;
import br.gov.tordetra.govi.ui.helper.ErrorHelper;

public class SettingsFragment extends Fragment {


    /**
     * Set by both onAttach overloads; getSettings and revoke use it, so they need the fragment
     * attached first.
     */
    protected FragmentActivity hostActivity;
    /**
     * Built by getGoviSecuritySettingsService on first use; revoke sets it back to null after
     * success, so any later call builds a new instance.
     */
    GoviSecuritySettingsService goviSecuritySettingsService;
    /**
     * Cached "profile_info" preferences, filled lazily by getSettings.
     */
    SharedPreferences settings;

    private static final String TAG = SettingsFragment.class.getCanonicalName();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        hostActivity = (FragmentActivity) activity;
        Log.d(TAG, "onAttach activity");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Non-Activity contexts are skipped, so hostActivity keeps whatever the other overload
        // set.
        if (context instanceof Activity) {
            hostActivity = (FragmentActivity) context;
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

        final View rootView = inflater.inflate(R.layout.home_settings, container, false);

        setHasOptionsMenu(true);
        // Null when no name was stored.
        String userDisplayName = getSettings().getString("userDisplayName", null);
        TextView textView = (TextView) rootView.findViewById(R.id.username);
        textView.setText(userDisplayName);

        TextView textViewVersion = (TextView) rootView.findViewById(R.id.version);
        // This placeholder stays on screen if the package lookup below throws.
        String versionName = "-";
        try {
            versionName = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getApplicationContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.w(TAG, "Failed to obtain version name.");
        }

        textViewVersion.setText(versionName);


        Switch allowedPush = (Switch) rootView.findViewById(R.id.allowed_push_switch);
        // Detaches any listener before setChecked below, so setting the initial state does not
        // call the service.
        allowedPush.setOnCheckedChangeListener(null);

        SharedPreferences.Editor ed = getSettings().edit();
        // The default is true: when the key is missing, true is written back so the stored value
        // becomes explicit; when false is stored, only the switch is updated.
        if (getSettings().getBoolean("allowed_push", true)) {
            ed.putBoolean("allowed_push", true);
            ed.apply();
            allowedPush.setChecked(true);
        } else {
            allowedPush.setChecked(false);
        }


        allowedPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the service reports failure, the switch is flipped back. A setChecked made
                // inside this listener does not fire it again, so no further call is made.
                if(!getGoviSecuritySettingsService().setPushPermission(isChecked)){
                    ErrorHelper.messageBox(buttonView.getContext(), "Falha ao desabilitar notificação. Favor verificar conexão Internet.");
                    buttonView.setChecked(!isChecked);
                }
            }
        });

        ((ImageButton) rootView.findViewById(R.id.btn_groups)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroups();
            }
        });

        ((TextView) rootView.findViewById(R.id.label_groups)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroups();
            }
        });


        ((Button) rootView.findViewById(R.id.btn_revoke)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                // Both branches wire the same buttons, with positive calling revoke and negative
                // doing nothing. On LOLLIPOP and later the body comes from the home_revoke_dialog
                // layout; on earlier versions a title and message are set as text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog.setView(R.layout.home_revoke_dialog)
                            .setPositiveButton(R.string.settings_revoke_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    revoke();

                                }
                            })
                            .setNegativeButton(R.string.settings_revoke_cancel, new DialogInterface.OnClickListener() {
                                // Empty handler: the AlertDialog closes itself when any of its
                                // buttons is pressed.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                } else {
                    alertDialog
                            .setTitle("Oh! não ;)")
                            .setMessage("Você irá desvincular este dispositivo do Govi?")
                            .setPositiveButton(R.string.settings_revoke_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    revoke();
                                }
                            })
                            .setNegativeButton(R.string.settings_revoke_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }

                AlertDialog alert = alertDialog.create();
                alert.show();


            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu_settings items; onOptionsItemSelected handles btn_about.
        inflater.inflate(R.menu.menu_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.btn_about:
                // In one transaction, removes any fragment already tagged "dialog" before showing
                // the about dialog, so repeated taps leave a single copy; the back stack entry
                // lets Back dismiss it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment aboutDialogFragment = AboutDialogFragment.newInstance(1);
                aboutDialogFragment.show(ft, "dialog");
                return true;

            default:
                // Other items fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    public void revoke() {

        // The service call runs on the calling thread, which is the dialog's click callback here.
        if (getGoviSecuritySettingsService().revoke()) {
            goviSecuritySettingsService = null;

            Intent intent = new Intent(getContext(), LoginActivity.class);
            // Starts LoginActivity in a new task with the old task cleared, so Back cannot return
            // to these settings.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            hostActivity.finish();
        } else {
            ErrorHelper.messageBox(getContext(), "Falha ao desvincular dispositivo. Favor verificar conexão Internet.");
        }

    }

    public void showGroups() {
        // Uses getActivity rather than hostActivity.
        getActivity().setTitle("Grupos");
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new GroupSubscriptionFragment();
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        // The back stack entry makes Back return to the settings view.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }


    public GoviSecuritySettingsService getGoviSecuritySettingsService() {
        // Created with the fragment's current context and resources, then reused.
        if (goviSecuritySettingsService == null) {
            goviSecuritySettingsService = new GoviSecuritySettingsService(getContext(), getResources());
        }
        return goviSecuritySettingsService;
    }


    public SharedPreferences getSettings() {
        if(settings==null){
            // The same "profile_info" file that TicketFragment reads its cpf and tokens from.
            settings = hostActivity.getSharedPreferences("profile_info", Activity.MODE_PRIVATE);

        }
        return settings;

    }



}
