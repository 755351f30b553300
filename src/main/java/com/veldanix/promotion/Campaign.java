/*
 * Holds the campaign's app list as Gson fills it from JSON, plus a per-app display count kept in
 * shared preferences. synchronizeWithPreferences must run after parsing to load the counts,
 * because Gson leaves the transient field at zero. increaseDisplayCount then raises the in-memory
 * count by one and writes it back under the same key.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The apps to promote, in order, as the campaign JSON lists them. Each app's display count lives
 * in the "<package>.promotion" preferences.
 */
public class Campaign
{
    /**
     * The package name is appended, so each app gets its own key, e.g. PromotionDisplayCount_
     * followed by the app's package.
     */
    private static final String DISPLAY_COUNT_KEY = "PromotionDisplayCount_";

    private List<App> apps;

    public static class App
    {
        private String packageName;
        private int displayLimit;
        private String imageUrl;
        private String videoUrl;
        private int videoWidth;
        private int videoHeight;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;
        /**
         * transient keeps the count out of Gson's reading and writing; its value comes only from
         * preferences.
         */
        private transient int displayCount;

        public String getPackageName()
        {
            return packageName;
        }

        public int getDisplayLimit()
        {
            return displayLimit;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }

        public String getVideoUrl()
        {
            return videoUrl;
        }

        public int getVideoWidth()
        {
            return videoWidth;
        }

        public int getVideoHeight()
        {
            return videoHeight;
        }

        public String getHeaderImageUrl()
        {
            return headerImageUrl;
        }

        public String getLogoImageUrl()
        {
            return logoImageUrl;
        }

        public String getPlayImageUrl()
        {
            return playImageUrl;
        }

        public int getDisplayCount()
        {
            return displayCount;
        }

        public boolean hasVideo()
        {
            // An empty URL counts as no video, just like a missing one.
            return videoUrl != null && !videoUrl.isEmpty();
        }
    }

    public List<App> getApps()
    {
        return apps;
    }

    public void synchronizeWithPreferences(Activity activity)
    {
        SharedPreferences preferences = Utils.getPreferences(activity);
        for (App app : apps)
        {
            // An app that was never shown has no key yet and reads as 0.
            app.displayCount = preferences.getInt(DISPLAY_COUNT_KEY + app.packageName, 0);
        }
    }

    public void increaseDisplayCount(Activity activity, App app)
    {
        app.displayCount++;
        // commit writes synchronously, so the new count is stored by the time this method returns.
        Utils.getPreferences(activity).edit().putInt(DISPLAY_COUNT_KEY + app.packageName, app.displayCount).commit();
    }
}
