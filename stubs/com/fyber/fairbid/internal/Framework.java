/*
 * Stand-in for the FairBid SDK (an ad service; not rebuilt): the name and version of the framework that
 * integrates the SDK.
 */
package com.fyber.fairbid.internal;

public class Framework
{
    public static String framework;
    public static String frameworkVersion;
}
