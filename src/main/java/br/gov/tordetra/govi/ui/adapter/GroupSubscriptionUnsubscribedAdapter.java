/*
 * Lists groups the user has not joined and lets the user join one. getView fills a recycled row
 * from one GroupSubscription and attaches a click handler to its bookmark view. After a yes in the
 * dialog, the handler calls GoviGroupSubscriptionService.subscribeGroup directly and reports a
 * false result or a private-group exception through ErrorHelper. It then rebuilds the screen by
 * detaching and re-attaching the fragment held in the static
 * GroupSubscriptionSearchFragment.fragmentToUpdate. The adapter keeps the caller's list by
 * reference and never changes it.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.exceptions.GoviAPIExceptionPrivateGroup;
import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.service.GoviGroupSubscriptionService;
import br.gov.tordetra.govi.ui.fragment.GroupSubscriptionSearchFragment;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;
import br.gov.tordetra.govi.ui.helper.ErrorHelper;

import java.util.List;

public class GroupSubscriptionUnsubscribedAdapter extends BaseAdapter {

    FragmentActivity activity;
    Context context;
    List<GroupSubscription> groupSubscriptions;

    public GroupSubscriptionUnsubscribedAdapter(FragmentActivity activity, Context context,
                                                List<GroupSubscription> groupSubscriptions) {
        this.activity = activity;
        this.context = context;
        this.groupSubscriptions = groupSubscriptions;
    }

    @Override
    public int getCount() {
        return groupSubscriptions.size();
    }

    @Override
    public Object getItem(int position) {
        return groupSubscriptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the first position holding an equal subscription, so equal entries share one
        // id.
        return groupSubscriptions.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewContainerCell viewContainerCell = new ViewContainerCell();

        // Final so the listener below captures this row's subscription; the listener is replaced
        // on every bind, so a reused row acts on its current item.
        final GroupSubscription gs = this.groupSubscriptions.get(position);

        if (convertView == null) {
            convertView = vi.inflate(R.layout.home_group_subscription_search_list, null);
            viewContainerCell.name = (TextView) convertView
                    .findViewById(R.id.group_subscription_name);
            viewContainerCell.description = (TextView) convertView
                    .findViewById(R.id.group_subscription_description);
            viewContainerCell.subscribed = (TextView) convertView
                    .findViewById(R.id.group_subscription_available);

            // Set only at inflation because every row shows the same outline bookmark, so reused
            // rows need no reset.
            viewContainerCell.subscribed.setBackground(DrawableHelper
                    .getDrawableGovi(context, R.drawable.ic_turned_in_not_blue_24dp));

            convertView.setTag(viewContainerCell);

            convertView.setBackgroundResource(R.drawable.customshape);
        } else {
            viewContainerCell = (ViewContainerCell) convertView.getTag();
        }

        Group group = gs.getGroup();

        viewContainerCell.name.setText(group.getName());
        viewContainerCell.description.setText(group.getDescription());

        // Attached for every row. For mandatory groups the guard inside makes the click do
        // nothing, so no dialog appears.
        viewContainerCell.subscribed.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (!gs.isMandatory()) { //cannot subscribe to mandatory group
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle("Deseja se inscrever no grupo?");

                    alert.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    GoviGroupSubscriptionService groupSubscriptionService = new GoviGroupSubscriptionService(
                                            context, activity.getResources());

                                    // subscribeGroup with true requests joining the group. Whether
                                    // it succeeds, fails or throws, the dialog is dismissed and
                                    // the list is rebuilt.
                                    try {
                                        boolean response = groupSubscriptionService
                                                .subscribeGroup(gs, true);
                                        if (!response) {
                                            ErrorHelper
                                                    .messageBox(activity,
                                                            "Falha ao entrar no grupo. Favor verificar conex\u00e3o Internet.");
                                        }
                                    } catch (GoviAPIExceptionPrivateGroup e) {
                                        ErrorHelper.messageBox(activity, e.getMessage());
                                    }

                                    dialog.dismiss();

                                    // Detaching and re-attaching recreates the search fragment's
                                    // view, so a group just joined can drop off this list once the
                                    // fragment reloads. commitAllowingStateLoss lets the commits
                                    // run even after the activity has saved its state.
                                    Fragment fragmentToUpdate = GroupSubscriptionSearchFragment
                                            .fragmentToUpdate;
                                    activity.getSupportFragmentManager()
                                            .beginTransaction()
                                            .detach(fragmentToUpdate)
                                            .commitAllowingStateLoss();
                                    activity.getSupportFragmentManager()
                                            .beginTransaction()
                                            .attach(fragmentToUpdate)
                                            .commitAllowingStateLoss();
                                }
                            });

                    alert.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                    dialog.dismiss();
                                }
                            });

                    alert.create().show();
                }
            }
        });

        return convertView;
    }

    /**
     * Holder kept in the row's tag so reused rows skip the three lookups.
     */
    private class ViewContainerCell {
        TextView name;
        TextView description;
        TextView subscribed;
    }

}
