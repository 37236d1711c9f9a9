package com.selbenia.qq.model;

/**
 * A record of an exchange or a lottery draw by user uid.
 */
public class Ticket {

    private String tid;
    private String uid;
    private String name;
    private String account;
    private long time;

    public String getTid() {
        return tid;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public long getTime() {
        return time;
    }
}
