/*
 * Stand-in for the Heyzap SDK (an ad service; not rebuilt): start, the test activity, and pausing and
 * resuming expensive work are logged; the listener types and banner options of the ad formats.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

public class HeyzapAds
{
    private static final String TAG = "Heyzap";
    public static String framework;

    /**
     * Only logs, ignoring the activity and flags, unlike the Heyzap SDK, which starts itself here.
     */
    public static void start(String publisherId, Activity activity, int flags)
    {
        Log.i(TAG, "started with publisher id " + publisherId + " for " + framework);
    }

    /**
     * Only logs, where the Heyzap SDK opens its test activity.
     */
    public static void startTestActivity(Activity activity)
    {
        Log.i(TAG, "test activity started");
    }

    public static void pauseExpensiveWork()
    {
        Log.i(TAG, "expensive work paused");
    }

    public static void resumeExpensiveWork()
    {
        Log.i(TAG, "expensive work resumed");
    }

    public interface OnStatusListener
    {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener
    {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    public interface BannerListener
    {
        void onAdClicked(BannerAdView banner);

        void onAdLoaded(BannerAdView banner);

        void onAdError(BannerAdView banner, BannerError error);
    }

    public static class BannerError
    {
    }

    public enum CreativeSize
    {
        SMART_BANNER(50);

        final int heightDp;

        CreativeSize(int heightDp)
        {
            this.heightDp = heightDp;
        }
    }

    public static class BannerOptions
    {
        CreativeSize admobBannerSize = CreativeSize.SMART_BANNER;
        CreativeSize genericBannerSize = CreativeSize.SMART_BANNER;

        public void setAdmobBannerSize(CreativeSize size)
        {
            admobBannerSize = size;
        }

        public void setGenericBannerSize(CreativeSize size)
        {
            genericBannerSize = size;
        }
    }
}
