/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): configureForAppId(...).start(activity) logs the
 * start with its app id; showTestSuite logs.
 */
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class FairBid
{
    private static final String TAG = "FairBid";
    private final String appId;
    private boolean logsEnabled;

    private FairBid(String appId)
    {
        this.appId = appId;
    }

    public static FairBid configureForAppId(String appId)
    {
        return new FairBid(appId);
    }

    public FairBid enableLogs()
    {
        logsEnabled = true;
        return this;
    }

    public void start(Activity activity)
    {
        Log.i(TAG, "started with app id " + appId + (logsEnabled ? ", logs enabled" : ""));
    }

    public static void showTestSuite(Activity activity)
    {
        Log.i(TAG, "test suite shown");
    }
}
