package com.selbenia.qq.model;

import java.io.Serializable;

/**
 * An item of the coin catalogue. Category 0 is spent on, category 1 earns coins.
 */
public class Goods implements Serializable {

    /**
     * Serializable, so a whole item can be put into an Intent extra or a Bundle.
     */
    private String gid;
    private String key;
    private String name;
    private int category;
    private int price;

    public String getGid() {
        return gid;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getCategory() {
        return category;
    }

    public int getPrice() {
        return price;
    }
}
