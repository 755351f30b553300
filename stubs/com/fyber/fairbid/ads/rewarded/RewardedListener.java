/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): the callbacks of a rewarded placement, those
 * of an interstitial and the reward's completion.
 */
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public interface RewardedListener extends InterstitialListener
{
    void onCompletion(String placementId, boolean userRewarded);
}
