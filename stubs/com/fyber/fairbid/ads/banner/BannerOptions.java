/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): where a banner goes.
 */
package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

public class BannerOptions
{
    private ViewGroup container;

    public BannerOptions placeInContainer(ViewGroup container)
    {
        this.container = container;
        return this;
    }

    public ViewGroup getContainer()
    {
        return container;
    }
}
