/*
 * Application lifecycle callbacks whose only effect is to remove a destroyed activity from the
 * ActivityUtils singleton; every other callback is empty. They do nothing until an Application
 * registers them.
 */
package com.selbenia.qq.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selbenia.qq.utils.ActivityUtils;

/**
 * Forgets destroyed activities in ActivityUtils, so its stack holds only live screens.
 */
public class CustomActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Called for each destroyed activity, whether it was finished by the app or destroyed by
        // the system, so the removal does not depend on how the screen ended.
        ActivityUtils.getInstance().removeActivity(activity);
    }
}
