/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): show puts a plain placeholder banner into
 * the options' container and reports load and show, later, on the main thread.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;

public class Banner
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static BannerListener listener;

    public static void setBannerListener(BannerListener bannerListener)
    {
        listener = bannerListener;
    }

    public static void show(final String placementId, final BannerOptions options, final Activity activity)
    {
        mainHandler.post(() -> {
            TextView placeholder = new TextView(activity);
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.WHITE);
            placeholder.setBackgroundColor(Color.rgb(0x39, 0x49, 0xAB));
            int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
            options.getContainer().removeAllViews();
            options.getContainer().addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, height);
            if (listener != null)
            {
                listener.onLoad(placementId);
                listener.onShow(placementId, null);
            }
        });
    }
}
