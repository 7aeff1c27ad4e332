/*
 * Serves as the public user's home screen: a drawer menu swaps fragments in the fragment
 * container, and a toolbar button opens the drawer. onCreate fills the drawer header with the
 * saved display name and picks the first fragment: NewTicketFragment when a push notification
 * carries non-empty "content", TicketFragment otherwise. It then checks the app version status. A
 * blocked version gets only a non-cancelable dialog that sends the user to the store, while
 * outdated or current versions get the first fragment added. Notifications are cleared on each
 * resume, and back moves the task to the background.
 */
package br.gov.tordetra.govi.ui.activity;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.service.GoviVersionService;
import br.gov.tordetra.govi.ui.fragment.NewTicketFragment;
import br.gov.tordetra.govi.ui.fragment.PublicSettingsFragment;
import br.gov.tordetra.govi.ui.fragment.TicketFragment;

public class PublicHomeActivity extends AppCompatActivity {

    private static final String TAG = PublicHomeActivity.class.getCanonicalName();
    private DrawerLayout drawerLayout;
    private Toolbar mToolbar;
    private GoviVersionService goviVersionService;

    private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as checked. The "new" entry returns false, so
            // the check stays on the previous item while the title becomes "Acionamentos".
            switch (item.getItemId()) {
                case R.id.navigation_new:
                    drawerLayout.closeDrawers();
                    changeFragment("NEW");
                    setTitle("Acionamentos");
                    return false;
                case R.id.navigation_tickets:
                    drawerLayout.closeDrawers();
                    changeFragment("TICKETS");
                    setTitle(item.getTitle());
                    return true;
                case R.id.navigation_settings:
                    drawerLayout.closeDrawers();
                    changeFragment("SETTINGS");
                    setTitle(item.getTitle());
                    return true;
            }
            return false;
        }

    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_home);

        drawerLayout = (DrawerLayout) findViewById(R.id.container);
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);

        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);

        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Tickets starts out checked, matching TicketFragment as the default first fragment.
        navigationView.setCheckedItem(R.id.navigation_tickets);

        View headerLayout = navigationView.getHeaderView(0);
        TextView navHeaderGreetingsTextView = (TextView) headerLayout.findViewById(R.id.nav_header_greetings);

        SharedPreferences sharedPreferences = this.getSharedPreferences("profile_info", this.MODE_PRIVATE);
        // A missing key yields null, which leaves the greeting text empty.
        String userDisplayName = sharedPreferences.getString("userDisplayName", null);
        navHeaderGreetingsTextView.setText(userDisplayName);

        Fragment fragment = new TicketFragment();
        Bundle extras = getIntent().getExtras();

        // Extras with a "content" value come from a push notification. A non-empty one opens
        // NewTicketFragment with all the extras as its arguments.
        if (extras != null && extras.get("content") != null) {

            // push notifications

            String content = extras.get("content").toString();

            if (content == null || content.isEmpty()) {
                // show main screen
            } else {
                // show details screen
                fragment = new NewTicketFragment();
                fragment.setArguments(extras);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (getGoviVersionService().getVersionStatus()) {
            // For a blocked version no fragment is added, and neither back nor an outside touch
            // closes the dialog, so OK is the only way out.
            case BLOQUEADA:
                builder.setMessage("Essa versão está desatualizada e seu uso foi bloqueado. " +
                        "Favor atualizar seu aplicativo.").setCancelable(false).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // finishAffinity closes this activity and those below it in the
                                // task with the same affinity before the store opens.
                                finishAffinity();
                                final String appPackageName = getPackageName();
                                try {
                                    // Opens the store app through its market URI. When no activity
                                    // handles that scheme, the ActivityNotFoundException branch
                                    // opens the store's web page for the same package name.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            // An outdated version warns on each creation but still lets the app be used.
            case DESATUALIZADA:
                builder.setMessage("Essa versão está desatualizada. " +
                        "Favor atualizar seu aplicativo.").setCancelable(false).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog2 = builder.create();
                alertDialog2.show();
                // Only on first creation; after a recreation the fragment manager restores the fragment.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
                }
                break;
            default:
                // Only on first creation; after a recreation the fragment manager restores the fragment.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clear notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, each time the screen comes back to the
        // foreground.
        notificationManager.cancelAll();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this screen is kept
        // alive and no earlier screen is shown.
        moveTaskToBack(true);
    }

    private void changeFragment(String moduleTag) {
        Fragment targetFragment = null;

        // The drawer listener passes only "NEW", "TICKETS" and "SETTINGS". "NEW" launches
        // DecoderActivity on top and puts TicketFragment behind it, so coming back from that
        // screen shows the ticket list.
        switch (moduleTag) {
            case "NEW":
                startActivity(new Intent(this, DecoderActivity.class));
                targetFragment = new TicketFragment();
                break;
            case "TICKETS":
                targetFragment = new TicketFragment();
                break;
            case "SETTINGS":
                targetFragment = new PublicSettingsFragment();
                break;
        }

        // replace removes whatever fragment sits in the container, including the one added in
        // onCreate, before adding the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, targetFragment).commit();
    }

    /**
     * Created lazily on first use with the application context and reused afterwards.
     */
    public GoviVersionService getGoviVersionService() {
        if (goviVersionService == null) {
            goviVersionService = new GoviVersionService(this.getApplicationContext(), this.getResources());
        }

        return goviVersionService;
    }
}
