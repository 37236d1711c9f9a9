package com.selbenia.qq.adapter;

import android.content.Context;

import com.selbenia.qq.model.User;

import java.util.List;

/**
 * Contacts to share a post with, each with a checkbox; the tick of a row comes from the checked
 * map, keyed by list position, which the fragment writes.
 */
public class ShareQuanxianContactAdapter extends UserListAdapter {

    public ShareQuanxianContactAdapter(Context context, List<User> contacts, String[] sections, int[] counts) {
        // No existing users are passed, so no row is locked.
        super(context, contacts, sections, counts, 0);
    }
}
