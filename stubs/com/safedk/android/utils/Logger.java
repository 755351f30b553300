/*
 * Stand-in for SafeDK's Logger (outside code that no package registry serves): logs the message
 * through android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger
{
    public static void d(String message)
    {
        Log.d("SafeDK", message);
    }
}
