/*
 * Remembers the activity that started most recently. When that same activity stops without
 * finishing, it calls the static appInBackground callback with true; the other lifecycle events
 * are ignored.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veldanix.promotion.Unity3d.BoolResultCallback;

/**
 * Tells appInBackground when the app goes to the background: the last started activity stops
 * without finishing.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks
{
    public static BoolResultCallback appInBackground;
    private Activity lastStarted;

    @Override
    public void onActivityStarted(Activity activity)
    {
        lastStarted = activity;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // A stop of an earlier activity comes after a newer one has started, so it says nothing
        // about leaving the app.
        if (activity != lastStarted)
        {
            return;
        }
        lastStarted = null;
        // A finishing activity is being closed, not sent to the background.
        if (!activity.isFinishing() && appInBackground != null)
        {
            appInBackground.OnResult(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
