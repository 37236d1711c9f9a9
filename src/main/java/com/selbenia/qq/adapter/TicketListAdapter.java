/*
 * Shows the tickets of one Goods item in item_ticket rows: a name, a description and the time
 * formatted by DateUtils. Rows are recycled through a ViewHolder held in the row tag. The name and
 * description go through two protected methods, so a subclass can change what those columns show
 * while keeping the binding in getView.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Goods;
import com.selbenia.qq.model.Ticket;
import com.selbenia.qq.utils.DateUtils;

import java.util.List;

/**
 * The exchange records of a goods category: what was exchanged, to which account, and when.
 */
public class TicketListAdapter extends BaseAdapter {

    private List<Ticket> ticketList;
    /**
     * The category whose name stands in for any ticket without a name of its own.
     */
    private Goods parent;
    private LayoutInflater inflater;

    public TicketListAdapter(List<Ticket> ticketList, Goods parent, Context context) {
        this.ticketList = ticketList;
        this.parent = parent;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null ticket list counts as no rows.
        return ticketList == null ? 0 : ticketList.size();
    }

    @Override
    public Object getItem(int position) {
        return ticketList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_ticket, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Ticket ticket = ticketList.get(position);
        holder.name.setText(name(ticket));
        holder.description.setText(description(ticket));
        holder.time.setText(DateUtils.toString(ticket.getTime()));
        return convertView;
    }

    // A ticket without a name of its own is named after its category.
    protected String name(Ticket ticket) {
        return ticket.getName() == null ? parent.getName() : ticket.getName();
    }

    /**
     * A ticket with no account shows an empty description rather than the text "null".
     */
    protected String description(Ticket ticket) {
        return ticket.getAccount() == null ? "" : ticket.getAccount();
    }

    class ViewHolder {
        TextView name;
        TextView description;
        TextView time;
    }
}
