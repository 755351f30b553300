/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): the data of an ad's impression, which this
 * stand-in does not have; its listeners get null.
 */
package com.fyber.fairbid.ads;

public interface ImpressionData
{
}
