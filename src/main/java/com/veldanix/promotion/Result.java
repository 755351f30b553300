/*
 * Three empty subclasses mark the outcome; callers tell them apart only by type, e.g. with
 * instanceof.
 */
package com.veldanix.promotion;

/**
 * The outcome of PromotionManager.DownloadIfNecessaryAndDisplayVideo.
 */
public abstract class Result
{
    public static final class Success extends Result
    {
    }

    public static final class Error extends Result
    {
    }

    public static final class TimeOut extends Result
    {
    }
}
