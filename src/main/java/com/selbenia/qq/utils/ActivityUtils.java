package com.selbenia.qq.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of the photo flow, closed together once a photo is sent or saved.
 */
public class ActivityUtils {

    private static final ActivityUtils instance = new ActivityUtils();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityUtils getInstance() {
        return instance;
    }

    public synchronized void pushOneActivity(Activity activity) {
        activities.add(activity);
    }

    // Called when an activity is destroyed, so finished screens are not kept.
    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void popAllActivity() {
        // Works on a copy and clears first, so a removeActivity reached from finish does not
        // change the list being iterated. The lock is reentrant.
        List<Activity> list = new ArrayList<>(activities);
        activities.clear();
        for (Activity activity : list) {
            activity.finish();
        }
    }
}
