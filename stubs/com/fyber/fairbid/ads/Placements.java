/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): the placements of one ad format. A request
 * makes its placement available and reports it; a show of an available placement uses it up and
 * reports show, the reward's completion for a rewarded listener, and hide; a show of another
 * placement reports a show failure. Reports come later, on the main thread.
 */
package com.fyber.fairbid.ads;

import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class Placements
{
    private final Set<String> available = Collections.synchronizedSet(new HashSet<String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    InterstitialListener listener;

    void request(final String placementId)
    {
        mainHandler.post(() -> {
            available.add(placementId);
            if (listener != null)
            {
                listener.onAvailable(placementId);
            }
        });
    }

    boolean isAvailable(String placementId)
    {
        return available.contains(placementId);
    }

    void show(final String placementId)
    {
        mainHandler.post(() -> {
            if (listener == null)
            {
                return;
            }
            if (!available.remove(placementId))
            {
                listener.onShowFailure(placementId, null);
                return;
            }
            listener.onShow(placementId, null);
            if (listener instanceof RewardedListener)
            {
                ((RewardedListener) listener).onCompletion(placementId, true);
            }
            listener.onHide(placementId);
        });
    }
}
