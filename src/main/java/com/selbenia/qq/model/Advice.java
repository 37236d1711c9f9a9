/*
 * A read-only advice entry: an id, a time held as a long, and its text.
 */
package com.selbenia.qq.model;

public class Advice {

    private String aid;
    private long time;
    private String content;

    public String getAid() {
        return aid;
    }

    public long getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
