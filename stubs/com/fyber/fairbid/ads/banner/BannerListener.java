/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): the callbacks of a banner placement.
 */
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.ImpressionData;

public interface BannerListener
{
    void onRequestStart(String placementId);

    void onError(String placementId, BannerError bannerError);

    void onLoad(String placementId);

    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);
}
