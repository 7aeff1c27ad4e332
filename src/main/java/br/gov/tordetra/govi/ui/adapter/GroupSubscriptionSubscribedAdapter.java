/*
 * Shows the groups the user already belongs to and lets the user leave a group or mute and unmute
 * its notifications. getView fills a recycled row from one GroupSubscription, then re-attaches two
 * click handlers that open a yes/cancel dialog. A yes builds a GoviGroupSubscriptionService and
 * calls it directly inside the dialog callback. It reports a false result, or for leaving a
 * GoviAPIExceptionPrivateGroup, through ErrorHelper. It then rebuilds the screen by detaching and
 * re-attaching whatever fragment the static GroupSubscriptionFragment.fragmentToUpdate holds at
 * that moment. The push setting comes from the "profile_info" shared preferences on every bind.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import br.gov.tordetra.govi.ui.fragment.GroupSubscriptionFragment;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;
import br.gov.tordetra.govi.ui.helper.ErrorHelper;

import java.util.List;

public class GroupSubscriptionSubscribedAdapter extends BaseAdapter {

    /**
     * The activity is used for dialogs, error boxes, resources and the support fragment manager.
     * The context is used for inflation, drawables and preferences.
     */
    FragmentActivity activity;
	Context context;
	/**
	 * Held by reference, not copied, so getCount and getView always read the caller's current
	 * list.
	 */
	List<GroupSubscription> groupSubscriptions;

	public GroupSubscriptionSubscribedAdapter(FragmentActivity activity, Context context,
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
		// The id comes from GroupSubscription equality, so it is the first position holding an
		// equal subscription, which may not be the position passed in.
		return groupSubscriptions.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewContainerCell viewContainerCell = new ViewContainerCell();
		// Declared final so the click listeners below capture this row's subscription. Because the
		// listeners are replaced on every bind, a reused row always acts on the item it currently
		// shows.
		final GroupSubscription gs = this.groupSubscriptions.get(position);

		// Only a fresh inflation looks up the four text views and applies the rounded background;
		// a reused row already has both.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.home_group_subscription_list, null);

			viewContainerCell.name = (TextView) convertView
					.findViewById(R.id.group_subscription_name);
			viewContainerCell.description = (TextView) convertView
					.findViewById(R.id.group_subscription_description);
			viewContainerCell.subscribed = (TextView) convertView
					.findViewById(R.id.group_subscription_available);
            viewContainerCell.muted = (TextView) convertView
                    .findViewById(R.id.group_subscription_muted);

			convertView.setTag(viewContainerCell);

			convertView.setBackgroundResource(R.drawable.customshape);
		} else {
			viewContainerCell = (ViewContainerCell) convertView.getTag();
		}

		// Set Arrow
		TextView arrow = (TextView) convertView.findViewById(R.id.group_arrow);
		Drawable arrowIcon = DrawableHelper.getDrawableGovi(context,
				R.drawable.ic_keyboard_arrow_right_black_24dp);
		arrow.setBackground(arrowIcon);

		Group group = gs.getGroup();

		viewContainerCell.name.setText(group.getName());
		viewContainerCell.description.setText(group.getDescription());

        // Both branches write the background so a reused row that last showed an optional group
        // does not keep the bookmark icon for a mandatory one. Resource id 0 removes the
        // background.
        if (gs.isMandatory()) {
            viewContainerCell.subscribed.setBackgroundResource(0);
        } else {
            viewContainerCell
                    .subscribed
                    .setBackground(DrawableHelper
                            .getDrawableGovi(context, R.drawable.ic_turned_in_blue_24dp));
        }

		// The listener is attached even for mandatory groups; the check inside turns the click
		// into a no-op for them.
		viewContainerCell.subscribed.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
                if (!gs.isMandatory()) { //cannot exit from mandatory group
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle("Deseja sair do grupo?");

                    alert.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    GoviGroupSubscriptionService groupSubscriptionService = new GoviGroupSubscriptionService(
                                            context, activity.getResources());

                                    // subscribeGroup with false requests leaving the group. A
                                    // false return is shown as a connection failure, and a
                                    // private-group exception shows its own message. In every
                                    // outcome the dialog closes and the list is rebuilt below.
                                    try {
                                        boolean response = groupSubscriptionService
                                                .subscribeGroup(gs, false);
                                        if (!response) {
                                            ErrorHelper
                                                    .messageBox(activity,
                                                            "Falha ao sair de grupo. Favor verificar conex\u00e3o Internet.");
                                        }
                                    } catch (GoviAPIExceptionPrivateGroup e) {
                                        ErrorHelper.messageBox(activity, e.getMessage());
                                    }

                                    dialog.dismiss();

                                    // Detaching and then attaching the same fragment destroys and
                                    // recreates its view, so the list is rebuilt from data loaded
                                    // again rather than from this adapter's list.
                                    // commitAllowingStateLoss lets both commits run even after the
                                    // activity has saved its state; in that case the change is not
                                    // kept if the state is restored.
                                    Fragment fragmentToUpdate = GroupSubscriptionFragment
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
                                public void onClick(DialogInterface dialog, int which) {
                                    // Canceled.
                                    dialog.dismiss();
                                }
                            });

                    alert.create().show();
                }
			}
		});

        // A missing "allowed_push" key counts as push allowed.
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile_info", Context.MODE_PRIVATE);
        // Read on each bind and captured as final, so a click acts on the value seen when the row
        // was bound, not on a later change to the preference.
        final boolean allowedPush = sharedPreferences.getBoolean("allowed_push", true);

        // Every branch writes the muted view's background, so a reused row never keeps the
        // previous item's bell icon. With push disabled the icon is removed altogether.
        if (allowedPush) {
            if (gs.isMuted()) { //if group is muted
                viewContainerCell
                        .muted
                        .setBackground(DrawableHelper
                                .getDrawableGovi(context, R.drawable.ic_notifications_off_blue_24dp));
            } else { //if group is not muted
                viewContainerCell
                        .muted
                        .setBackground(DrawableHelper
                                .getDrawableGovi(context, R.drawable.ic_notifications_blue_24dp));
            }
        } else { //if push is disabled
            viewContainerCell
                    .muted
                    .setBackgroundResource(0);
        }

        // When push is disabled the click does nothing. Otherwise the dialog offered depends on
        // the muted state captured in gs: a muted group offers to turn notifications back on, and
        // an unmuted one offers to mute.
        viewContainerCell.muted.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (allowedPush) { //if push is enabled
                    if (gs.isMuted()) { //if group is muted
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setTitle("Deseja ativar notifica\u00e7\u00e3o do grupo?");

                        alert.setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        GoviGroupSubscriptionService groupSubscriptionService = new GoviGroupSubscriptionService(
                                                context, activity.getResources());

                                        // notifyGroup with true turns the group's notifications
                                        // on. Only a false result is reported; no exception is
                                        // caught around this call, unlike the leave action.
                                        boolean response = groupSubscriptionService
                                                .notifyGroup(gs, true);

                                        if (!response) {
                                            ErrorHelper
                                                    .messageBox(
                                                            activity,
                                                            "Falha ao ativar notifica\u00e7\u00e3o de grupo. Favor verificar conex\u00e3o Internet.");
                                        }

                                        dialog.dismiss();

                                        // Same detach and attach rebuild as the leave action, so
                                        // the bell icon is redrawn from fresh data after the
                                        // change.
                                        Fragment fragmentToUpdate = GroupSubscriptionFragment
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
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Canceled.
                                        dialog.dismiss();
                                    }
                                });

                        alert.create().show();
                    } else { //if group is not muted
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setTitle("Deseja silenciar grupo?");

                        alert.setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        GoviGroupSubscriptionService groupSubscriptionService = new GoviGroupSubscriptionService(
                                                context, activity.getResources());

                                        // notifyGroup with false mutes the group; the failure path
                                        // and the rebuild below match the unmute branch.
                                        boolean response = groupSubscriptionService
                                                .notifyGroup(gs, false);

                                        if (!response) {
                                            ErrorHelper
                                                    .messageBox(
                                                            activity,
                                                            "Falha ao silenciar grupo. Favor verificar conex\u00e3o Internet.");
                                        }

                                        dialog.dismiss();

                                        Fragment fragmentToUpdate = GroupSubscriptionFragment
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
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Canceled.
                                        dialog.dismiss();
                                    }
                                });

                        alert.create().show();
                    }
                }
            }
        });

		return convertView;
	}

	/**
	 * Holder kept in the row's tag. The arrow view is not part of it and is looked up on each
	 * bind.
	 */
	private class ViewContainerCell {
		TextView name;
		TextView description;
		TextView subscribed;
        TextView muted;
	}

}
