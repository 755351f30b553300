/*
 * Stand-in for the Heyzap SDK (an ad service; not rebuilt): the Incentivized ad format, see Placements.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd
{
    private static final Placements placements = new Placements();

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener)
    {
        placements.statusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener)
    {
        placements.incentiveResultListener = listener;
    }

    public static void fetch()
    {
        fetch(Placements.DEFAULT_TAG);
    }

    public static void fetch(String tag)
    {
        placements.fetch(tag);
    }

    public static boolean isAvailable()
    {
        return isAvailable(Placements.DEFAULT_TAG);
    }

    public static boolean isAvailable(String tag)
    {
        return placements.isAvailable(tag);
    }

    public static void display(Activity activity)
    {
        display(activity, Placements.DEFAULT_TAG);
    }

    /**
     * Ignores the activity and draws nothing, unlike the Heyzap SDK, which shows the ad over it.
     */
    public static void display(Activity activity, String tag)
    {
        placements.display(tag);
    }
}
