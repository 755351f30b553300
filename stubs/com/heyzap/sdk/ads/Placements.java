/*
 * Stand-in for the Heyzap SDK (an ad service; not rebuilt): the tags of one ad format ("default" when
 * none is given). A fetch makes its tag available and reports it; a display of an available tag
 * uses it up and reports show, the reward's completion where a result listener is set, and hide;
 * a display of another tag reports a show failure. Reports come later, on the main thread.
 */
package com.heyzap.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class Placements
{
    static final String DEFAULT_TAG = "default";
    private final Set<String> available = Collections.synchronizedSet(new HashSet<String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    HeyzapAds.OnStatusListener statusListener;
    HeyzapAds.OnIncentiveResultListener incentiveResultListener;

    void fetch(final String tag)
    {
        mainHandler.post(() -> {
            available.add(tag);
            if (statusListener != null)
            {
                statusListener.onAvailable(tag);
            }
        });
    }

    boolean isAvailable(String tag)
    {
        return available.contains(tag);
    }

    void display(final String tag)
    {
        mainHandler.post(() -> {
            if (statusListener == null)
            {
                return;
            }
            if (!available.remove(tag))
            {
                statusListener.onFailedToShow(tag);
                return;
            }
            statusListener.onShow(tag);
            if (incentiveResultListener != null)
            {
                incentiveResultListener.onComplete(tag);
            }
            statusListener.onHide(tag);
        });
    }
}
