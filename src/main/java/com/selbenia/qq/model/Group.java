/*
 * A named group identified by gid. getMembers returns the member list itself, which starts empty,
 * so callers add or remove members directly on it.
 */
package com.selbenia.qq.model;

import java.util.ArrayList;
import java.util.List;

public class Group {

    private String gid;
    private String name;
    private List<String> members = new ArrayList<>();

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMembers() {
        return members;
    }
}
