/*
 * Stand-in for the Heyzap SDK (an ad service; not rebuilt): its logger, through android.util.Log.
 */
package com.heyzap.internal;

import android.util.Log;

public class Logger
{
    public static void log(String message)
    {
        Log.d("Heyzap", message);
    }
}
