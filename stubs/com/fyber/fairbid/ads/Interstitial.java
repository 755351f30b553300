/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): the interstitial ad format, see Placements.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public class Interstitial
{
    private static final Placements placements = new Placements();

    public static void setInterstitialListener(InterstitialListener listener)
    {
        placements.listener = listener;
    }

    public static void request(String placementId)
    {
        placements.request(placementId);
    }

    public static boolean isAvailable(String placementId)
    {
        return placements.isAvailable(placementId);
    }

    public static void show(String placementId, Activity activity)
    {
        placements.show(placementId);
    }
}
