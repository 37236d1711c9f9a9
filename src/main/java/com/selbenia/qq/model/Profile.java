/*
 * Extends Post with an id, a username and two int counts, contract and group, kept as plain
 * fields. Equality comes from Post, so it compares pid and ignores id.
 */
package com.selbenia.qq.model;

/**
 * The header row of the user's own home page; never sent or stored.
 */
public class Profile extends Post {

    private String id;
    private String username;
    private int contract;
    private int group;

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getContract() {
        return contract;
    }

    public void setContract(int contract) {
        this.contract = contract;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
