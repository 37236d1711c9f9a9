package com.selbenia.qq.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts of new posts and notices, and the users whose avatar changed.
 */
public class Event {

    private int post;
    private int notice;
    /**
     * Starts as an empty list, not null, and is returned itself, not a copy.
     */
    private List<String> uploads = new ArrayList<>();

    public int getPost() {
        return post;
    }

    public int getNotice() {
        return notice;
    }

    public List<String> getUploads() {
        return uploads;
    }
}
