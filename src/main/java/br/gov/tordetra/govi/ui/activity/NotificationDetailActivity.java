package br.gov.tordetra.govi.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.NotificationDetailFragment;

/**
 * Hosts NotificationDetailFragment and builds its arguments from the extras of the launching
 * intent: the notice list, the push router and the system notification of a push.
 */
public class NotificationDetailActivity extends FragmentHostActivity {

    private static final String TAG = NotificationDetailActivity.class.getCanonicalName();

    public NotificationDetailActivity() {
        // The fragment fills the header views of this layout
        super(R.layout.activity_notification_detail, R.id.notification_detail_toolbar, R.id.notification_detail_container);
    }

    @Override
    protected Fragment newFragment() {
        Bundle inputBundle = getIntent().getExtras();

        Bundle arguments = new Bundle();
        arguments.putInt("id", inputBundle.getInt("id"));
        arguments.putString("content", inputBundle.getString("content"));

        // Forwarded only when true, since the fragment tests whether the key is present.
        if (inputBundle.getBoolean("from_main_bottom")) {
            arguments.putBoolean("from_main_bottom", true);
        }

        NotificationDetailFragment fragment = new NotificationDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // Notifications reached by swiping are on the back stack, so Back returns to the one the
        // user swiped away from before it leaves the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // With no activity beneath this one, or when opened from a push, HomeActivity is started
        // in a fresh cleared task; it opens on the notice board.
        if (isTaskRoot() || getIntent().getBooleanExtra("from_push_router", false)) {
            Log.d(TAG, "Creating HomeActivity - Notification Menu");
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
