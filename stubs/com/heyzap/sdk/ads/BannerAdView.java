/*
 * Stand-in for the Heyzap SDK (an ad service; not rebuilt): the banner view. load puts a plain
 * placeholder banner into it, of the generic banner size, and reports it loaded, later, on the
 * main thread.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerAdView extends FrameLayout
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HeyzapAds.BannerOptions bannerOptions = new HeyzapAds.BannerOptions();
    private HeyzapAds.BannerListener bannerListener;

    public BannerAdView(Activity activity)
    {
        super(activity);
    }

    public void setBannerListener(HeyzapAds.BannerListener listener)
    {
        bannerListener = listener;
    }

    public HeyzapAds.BannerOptions getBannerOptions()
    {
        return bannerOptions;
    }

    public void load()
    {
        mainHandler.post(() -> {
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.WHITE);
            placeholder.setBackgroundColor(Color.rgb(0x00, 0x79, 0x6B));
            int height = (int) (bannerOptions.genericBannerSize.heightDp * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, height);
            if (bannerListener != null)
            {
                bannerListener.onAdLoaded(this);
            }
        });
    }
}
