package com.selbenia.qq.model;

/**
 * One entry of the coin ledger: coin is positive for a gain, negative for a spend.
 */
public class Record {

    private String rid;
    private String name;
    /**
     * Signed, so summing coin over all records gives the net change.
     */
    private int coin;
    private long time;

    public String getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }

    public int getCoin() {
        return coin;
    }

    public long getTime() {
        return time;
    }
}
