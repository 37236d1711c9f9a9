package com.selbenia.qq.model;

/**
 * A recent recipient: type 0 is a user, any other type a group; rid is its id.
 */
public class Recent {

    private int type;
    private String rid;

    public int getType() {
        return type;
    }

    public String getRid() {
        return rid;
    }
}
