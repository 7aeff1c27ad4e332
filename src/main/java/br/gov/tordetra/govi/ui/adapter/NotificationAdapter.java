/*
 * Feeds a ListView with Notification rows that show a subject, a relative change time and an
 * arrow, with the subject in bold until the notification is read. getView reuses a recycled row
 * when the ListView offers one and takes its view references back from the view tag, and inflates
 * a new row otherwise.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private static final String TAG = NotificationAdapter.class.getCanonicalName();

    Context context;
    List<Notification> notifications;

    private class ViewContainerCell {
        TextView arrow;
        TextView changeDate;
        TextView subject;
    }

    public NotificationAdapter(Context context, List<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return this.notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return this.notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the first index holding an item equal to the one at position, so in a list with
        // equal entries the later ones share the earlier id; for distinct items it is just
        // position.
        return this.notifications.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewContainerCell viewContainerCell = new ViewContainerCell();

        // A new row gets its TextViews found once and stored as its tag, which a recycled row
        // hands back in the else branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.home_notification_list, null);
            viewContainerCell.arrow    = (TextView) convertView.findViewById(R.id.msg_arrow);
            viewContainerCell.subject  = (TextView) convertView.findViewById(R.id.msg_subject);
            viewContainerCell.changeDate = (TextView) convertView.findViewById(R.id.msg_dtChange);

            convertView.setTag(viewContainerCell);

            Log.d(TAG, "convertView == null");
        } else {
            viewContainerCell = (ViewContainerCell) convertView.getTag();

            Log.d(TAG, "convertView != null");
        }

        Notification notification = this.notifications.get(position);

        viewContainerCell.arrow.setBackground(DrawableHelper.getDrawableGovi(context, R.drawable.ic_keyboard_arrow_right_black_24dp));
        viewContainerCell.subject.setText(notification.getSubject());
        // Both typefaces are set explicitly because a recycled row may still carry the bold or
        // normal style of the item it showed before.
        if (notification.isRead()) {
            viewContainerCell.subject.setTypeface(null, Typeface.NORMAL);
        } else {
            viewContainerCell.subject.setTypeface(null, Typeface.BOLD);
        }
        viewContainerCell.changeDate.setText(notification.getChangeDateAsTimeAgo());

        return convertView;
    }

}
