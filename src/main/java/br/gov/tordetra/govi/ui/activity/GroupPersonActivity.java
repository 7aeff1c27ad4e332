package br.gov.tordetra.govi.ui.activity;

import android.support.v4.app.Fragment;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.fragment.GroupPersonFragment;

/**
 * Hosts GroupPersonFragment. The fragment reads the "nome" extra (group name) from this activity's
 * intent itself.
 */
public class GroupPersonActivity extends FragmentHostActivity {

    public GroupPersonActivity() {
        super(R.layout.activity_group_person, R.id.group_person_toolbar, R.id.group_person_container);
    }

    @Override
    protected Fragment newFragment() {
        return new GroupPersonFragment();
    }
}
