/*
 * Registers itself for every activity's lifecycle callbacks at start and turns them into three
 * pieces of state that the services read: the resumed activity, a count of created activities and
 * a count of started ones. The counters only move inside the paired callbacks, so each activity
 * adds one and later takes the same one away.
 */
package com.syvoria.personaltracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It follows the activities' lifecycle to tell the services whether the app has
 * a screen alive, is in the foreground, and which activity is on top.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private Activity currentActivity;
    /**
     * Activities created and not yet destroyed.
     */
    private int aliveCount;
    /**
     * Activities started and not yet stopped.
     */
    private int startedCount;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The resumed activity, or null between a pause and the next resume.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasCurrentActivity() {
        return currentActivity != null;
    }

    /**
     * True while at least one activity is visible.
     */
    public boolean isInForeground() {
        // When the app moves between two of its activities, the next one starts before the
        // previous one stops, so the count goes 1, 2, 1 and never reads 0 on the way.
        return startedCount > 0;
    }

    /**
     * True while at least one activity exists, so a dialog activity can be shown over the app.
     */
    public boolean isInitialized() {
        return aliveCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        aliveCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the current activity clears the field, so a late pause of another activity cannot
        // wipe a newer resumed one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        aliveCount--;
    }
}
