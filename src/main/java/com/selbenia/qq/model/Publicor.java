package com.selbenia.qq.model;

import com.google.gson.annotations.SerializedName;

/**
 * An official account; it is stored as a user of a non-zero type.
 */
public class Publicor {

    /**
     * Gson reads the value from "id", or from "pid" when the JSON uses that name instead.
     */
    @SerializedName(value = "id", alternate = {"pid"})
    private String id;
    private String name;
    private int type;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
