/*
 * Feeds a ListView with Ticket rows that show the id with its status in parentheses and a relative
 * creation time, with the id in bold until the ticket is read. Rows are inflated only when the
 * ListView has none to recycle, and their TextViews are cached in the view tag.
 */
package br.gov.tordetra.govi.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.model.Ticket;

import java.util.List;

/**
 * Adaptador especifico para o widget de tickets
 */

public class TicketAdapter extends BaseAdapter {
    Context context;
    List<Ticket> tickets;

    private class ViewContainerCell {
        TextView postedDate;
        TextView id;
    }

    public TicketAdapter(Context context, List<Ticket> tickets) {
        this.context = context;
        this.tickets = tickets;

    }

    @Override
    public int getCount() {
        return this.tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return this.tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the index of the first equal item, so equal tickets share the lower id.
        return this.tickets.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewContainerCell viewContainerCell = new ViewContainerCell();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.public_home_ticket_list, null);
            viewContainerCell.postedDate = (TextView) convertView.findViewById(R.id.msg_dtChange);
            viewContainerCell.id    = (TextView) convertView.findViewById(R.id.msg_id);
            convertView.setTag(viewContainerCell);
        } else {
            viewContainerCell = (ViewContainerCell) convertView.getTag();
        }

        Ticket ticket = tickets.get(position);
        // Concatenation means id 42 with status OPEN shows as "42 (OPEN)", and a null status is
        // written as the word null.
        viewContainerCell.id.setText(ticket.getId() + " (" + ticket.getStatus() + ")");
        viewContainerCell.postedDate.setText(ticket.getCreatedDateAsTimeAgo());

        // Both branches set the typeface so a recycled row drops the previous ticket's weight.
        if (ticket.isRead()) {
            viewContainerCell.id.setTypeface(null, Typeface.NORMAL);
        } else {
            viewContainerCell.id.setTypeface(null, Typeface.BOLD);
        }

        return convertView;
    }

}
