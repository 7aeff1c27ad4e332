/*
 * Opens the group subscription search screen. FragmentHostActivity sets the layout and toolbar,
 * then adds the fragment that newFragment returns into the container on first creation only.
 */
package br.gov.tordetra.govi.ui.activity;

import android.support.v4.app.Fragment;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.GroupSubscriptionSearchFragment;

/**
 * Hosts GroupSubscriptionSearchFragment. The fragment has its own view and takes no extras.
 */
public class GroupSubscriptionSearchActivity extends FragmentHostActivity {

    public GroupSubscriptionSearchActivity() {
        super(R.layout.activity_group_subscription_search, R.id.group_subscription_search_toolbar, R.id.group_subscription_search_container);
    }

    @Override
    protected Fragment newFragment() {
        // A new fragment without arguments; the parent calls this only when there is no saved
        // state.
        return new GroupSubscriptionSearchFragment();
    }
}
