package br.gov.tordetra.govi.ui.activity;

import android.support.v4.app.Fragment;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.GroupDetailFragment;

/**
 * Hosts GroupDetailFragment. The fragment reads the "nome" extra (group name) from this activity's
 * intent itself.
 */
public class GroupDetailActivity extends FragmentHostActivity {

    public GroupDetailActivity() {
        super(R.layout.activity_group_detail, R.id.group_detail_toolbar, R.id.group_detail_container);
    }

    @Override
    protected Fragment newFragment() {
        return new GroupDetailFragment();
    }
}
