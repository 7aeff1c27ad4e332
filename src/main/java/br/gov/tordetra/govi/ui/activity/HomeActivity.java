/*
 * Main signed-in screen: a navigation drawer switches between five sections, each shown as a
 * fragment in fragmentContainer. The section tag and title are kept in fields and saved across
 * recreation. On creation the starting section is notifications by default, the restored one after
 * recreation, or one chosen by launch extras on a first start. The version status is then checked.
 * An outdated version shows a warning and still opens the section. A blocked version shows only a
 * dialog whose button closes the task's activities and opens the store listing. Every resume
 * clears the app's notifications.
 */
package br.gov.tordetra.govi.ui.activity;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Version;
import br.gov.tordetra.govi.service.GoviVersionService;
import br.gov.tordetra.govi.ui.fragment.IncidentFragment;
import br.gov.tordetra.govi.ui.fragment.JanelaMudancaFragment;
import br.gov.tordetra.govi.ui.fragment.NewTicketFragment;
import br.gov.tordetra.govi.ui.fragment.NotificationFragment;
import br.gov.tordetra.govi.ui.fragment.SettingsFragment;
import br.gov.tordetra.govi.ui.fragment.TicketFragment;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = HomeActivity.class.getCanonicalName();

    /**
     * One of the five tags that changeFragment switches on; saved with title in
     * onSaveInstanceState.
     */
    private String currentFragment;
    private String title;
    private DrawerLayout drawerLayout;
    private Toolbar mToolbar;
    /**
     * Created lazily by getGoviVersionService.
     */
    private GoviVersionService goviVersionService;

    /**
     * Each known item closes the drawer and replaces the section, using the item's title as the
     * screen title; unknown ids return false, so the item is not shown as selected.
     */
    private NavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_notifications:
                    drawerLayout.closeDrawers();
                    changeFragment("NOTIFICATIONS", item.getTitle(), null);
                    return true;
                case R.id.navigation_incidents:
                    drawerLayout.closeDrawers();
                    changeFragment("INCIDENTS", item.getTitle(),null);
                    return true;
                case R.id.navigation_janelas_mudanca:
                    drawerLayout.closeDrawers();
                    changeFragment("JANELAMUDANCA", item.getTitle(), null);
                    return true;
                case R.id.navigation_tickets:
                    drawerLayout.closeDrawers();
                    changeFragment("ACIONAMENTO", item.getTitle(), null);
                    return true;
                case R.id.navigation_settings:
                    drawerLayout.closeDrawers();
                    changeFragment("SETTINGS", item.getTitle(), null);
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        drawerLayout = (DrawerLayout) findViewById(R.id.container);

        mToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);

        Drawable drawableMoreVert = DrawableHelper.getDrawableGovi(getApplicationContext(), R.drawable.ic_more_vert_white_24dp);
        mToolbar.setOverflowIcon(drawableMoreVert);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's menu icon opens the drawer from the left edge.
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigationView.setCheckedItem(R.id.navigation_notifications);

        View headerLayout = navigationView.getHeaderView(0);
        String userDisplayName = getSharedPreferences("profile_info", MODE_PRIVATE).getString("userDisplayName", null);

        TextView greetings = (TextView) headerLayout.findViewById(R.id.nav_header_greetings);
        greetings.setText(userDisplayName);

        Bundle extras = getIntent().getExtras();
        // Defaults for a first start without relevant extras.
        currentFragment = "NOTIFICATIONS";
        title = "Quadro de Avisos";
        if (savedInstanceState != null) {
            // After recreation the saved tag and title replace the defaults.
            currentFragment = savedInstanceState.getString("currentFragment");
            title = savedInstanceState.getString("title");
        }

        // The launch extras choose the section only on first creation, not over the restored one.
        if(savedInstanceState == null && extras != null && extras.containsKey("from_incident_detail")) {
            currentFragment = "INCIDENTS";
            title = "Incidentes";
        }

        if(savedInstanceState == null && extras != null && extras.containsKey("content")) {
            // A non-empty "content" extra, such as ticket text forwarded by the QR scanner, opens
            // the tickets section.
            String content = extras.get("content").toString();

            if (content != null && !content.isEmpty()) {
                currentFragment = "ACIONAMENTO";
                title = "Acionamentos";
            }
        }
        Log.d(TAG, "currentFragment is "+currentFragment + "and title is "+title );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // May contact the server through refreshVersionStatus when the stored status is not
        // current; otherwise the cached value is used.
        Version.Status versionStatus = getGoviVersionService().getVersionStatus();

        switch (versionStatus) {
            case DESATUALIZADA:
                builder.setMessage("Essa versão está desatualizada. Favor atualizar seu aplicativo.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                // For an outdated version the section still opens behind the warning, with the
                // launch extras passed on.
                changeFragment(currentFragment, title, extras);
                break;
            case BLOQUEADA:
                builder.setMessage("Essa versão está desatualizada e seu uso foi bloqueado. Favor atualizar seu aplicativo.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // finishAffinity closes this activity and those below it with the
                                // same affinity, then the store page opens; with no app for
                                // market: links, ActivityNotFoundException falls back to the web
                                // listing.
                                finishAffinity();

                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                AlertDialog alert12 = builder.create();
                alert12.show();
                // No changeFragment call here, so a blocked version never shows any section.
                break;
            default:
                changeFragment(currentFragment, title, extras);
        }
    }

    /**
     * Remove all notifications
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    @Override
    public void onBackPressed() {
        // changeFragment never adds to the back stack, so when no entries exist Back moves the
        // task to the background instead of destroying the activity.
        if (getSupportFragmentManager().getBackStackEntryCount()>0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            moveTaskToBack(true);
        }
    }

    private void changeFragment(String fragmentTag, CharSequence title, Bundle extras) {
        setTitle(title);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Fragment fragment = null;
        // Kept in the field so onSaveInstanceState can store it.
        this.title = (String) title;
        switch (fragmentTag) {
            case "NOTIFICATIONS":
                fragment = new NotificationFragment();
                currentFragment = "NOTIFICATIONS";
                navigationView.setCheckedItem(R.id.navigation_notifications);
                break;
            case "INCIDENTS":
                fragment = new IncidentFragment();
                currentFragment = "INCIDENTS";
                navigationView.setCheckedItem(R.id.navigation_incidents);
                break;
            case "JANELAMUDANCA":
                fragment = new JanelaMudancaFragment();
                currentFragment = "JANELAMUDANCA";
                navigationView.setCheckedItem(R.id.navigation_janelas_mudanca);
                break;
            case "ACIONAMENTO":
                // A scanned ticket QR ("content") opens the new ticket, as on the public home.
                fragment = extras != null && extras.containsKey("content") ? new NewTicketFragment() : new TicketFragment();
                currentFragment = "ACIONAMENTO";
                navigationView.setCheckedItem(R.id.navigation_tickets);
                break;
            case "SETTINGS":
                fragment = new SettingsFragment();
                currentFragment = "SETTINGS";
                navigationView.setCheckedItem(R.id.navigation_settings);
                break;
        }

        // Only onCreate passes extras, which become the fragment's arguments.
        if(extras != null) {
            fragment.setArguments(extras);
            Log.d(TAG, "changeFragment has extras");
        }
        Log.d(TAG,"BackstackEntryCount "+ getSupportFragmentManager().getBackStackEntryCount());
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so each section starts from
        // an empty back stack before the replace.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "currentFragment saved as " + currentFragment + " and title as " + title);
        // Read back in onCreate to restore the same section and title.
        outState.putString("currentFragment", currentFragment);
        outState.putString("title", title);
    }

    /**
     * Uses the application context so the service does not hold on to this activity.
     */
    public GoviVersionService getGoviVersionService() {
        if(goviVersionService == null) {
            goviVersionService = new GoviVersionService(getApplicationContext(), getResources());
        }
        return goviVersionService;
    }

}
