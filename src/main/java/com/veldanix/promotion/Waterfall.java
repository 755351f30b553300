package com.veldanix.promotion;

/**
 * A campaign of interstitials, in the campaign's format.
 */
public class Waterfall extends Campaign
{
}
