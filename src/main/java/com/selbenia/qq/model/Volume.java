/*
 * Pairs a date string with a list of paths; the list starts empty and callers fill it through the
 * live getter.
 */
package com.selbenia.qq.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery photos taken on one day ("yyyy-MM-dd").
 */
public class Volume {

    private String date;
    private List<String> paths = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<String> getPaths() {
        return paths;
    }
}
