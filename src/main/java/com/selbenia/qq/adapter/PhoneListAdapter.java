package com.selbenia.qq.adapter;

import android.content.Context;

import com.selbenia.qq.model.Ticket;

import java.util.List;

/**
 * The lottery records: what each draw won, who drew it, and when.
 */
public class PhoneListAdapter extends TicketListAdapter {

    public PhoneListAdapter(List<Ticket> phoneList, Context context) {
        // Built with null as the second argument. Rows show the prize name and the drawer's uid.
        super(phoneList, null, context);
    }

    @Override
    protected String name(Ticket ticket) {
        return ticket.getName();
    }

    @Override
    protected String description(Ticket ticket) {
        return ticket.getUid();
    }
}
