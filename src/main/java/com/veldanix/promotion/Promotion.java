package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.veldanix.rider.R;

public class Promotion implements VideoLoader.Listener
{
    public static final boolean DEBUG_LOG = false;

    public  static final long DEFAULT_VIDEO_PREPARE_TIME_OUT = 5000;
    public static final String CAMPAIGN_LINK = "https://www.promo-host.example/crosspromo/interstitiel_android.php?app=";
    public static final String EXTRA_PACKAGE_NAME = "com.veldanix.EXTRA_PACKAGE_NAME";
    public static final String EXTRA_IMAGE_URL = "com.veldanix.EXTRA_IMAGE_URL";
    public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.EXTRA_TMP_IMAGE_PATH";
    public static final String EXTRA_PROMOTION_TYPE = "com.veldanix.EXTRA_PROMOTION_TYPE";
    public static final String EXTRA_VIDEO_URL = "com.veldanix.EXTRA_VIDEO_URL";
    public static final String EXTRA_VIDEO_WIDTH = "com.veldanix.EXTRA_VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT = "com.veldanix.EXTRA_VIDEO_HEIGHT";
    public static final String EXTRA_HEADER_IMAGE_PATH = "com.veldanix.EXTRA_HEADER_IMAGE_PATH";
    public static final String EXTRA_LOGO_IMAGE_PATH = "com.veldanix.EXTRA_LOGO_IMAGE_PATH";
    public static final String EXTRA_PLAY_IMAGE_PATH = "com.veldanix.EXTRA_PLAY_IMAGE_PATH";

    private static final String TAG = "Promotion";


    public enum PromotionType
    {
        PROMOTION_TYPE_IMAGE(0),
        PROMOTION_TYPE_VIDEO(1);

        private final int value;

        PromotionType(int value)
        {
            this.value = value;
        }

        public int GetValue()
        {
            return value;
        }

        public static PromotionType FromInt(int type)
        {
            return values()[type];
        }
    }

    static Promotion promotion = null;
    private Activity activity;
    private Listener listener;
    private boolean loaded;
    private Campaign.App app;
    private String tmpImagePath;
    private CampaignLoader campaignLoader;
    private PhotoLoader photoLoader;
    private long videoTimeout;

    public VideoLoader videoLoader;

    public PromotionType promotionType;
    private Campaign campaign;

    public static boolean isLoadingInProgress()
    {
        return promotion != null;
    }

    public String getImagePromotionPath() {
        return tmpImagePath;
    }

    public String getPackageName()
    {
        if(app != null)
            return app.getPackageName();
        return null;
    }

    public interface Listener
    {
        /**
         * This function is called when a promotion has been loaded successfully
         *
         * @param promotion the loaded promotion
         */
        void onPromotionLoaded(final Promotion promotion);

        /**
         * This function is called when a promotion failed to load
         *
         * @param promotion the promotion
         * @param error the error that occurred when failing to load
         */
        void onPromotionFailedToLoad(final Promotion promotion, PromotionLoadCallback.PromotionLoadError error);
    }

    /**
     * Creates a promotion with the default video timeout. Call loadCampaign to load it, then show to present it.
     *
     * @param activity activity
     */
    public Promotion(Activity activity)
    {
        this(activity, DEFAULT_VIDEO_PREPARE_TIME_OUT);
    }

    /**
     * Creates a promotion with a custom video timeout in ms. Call loadCampaign to load it, then show to present it.
     *
     * @param activity activity
     * @param videoTimeout custom timeout for videos
     */
    public Promotion(Activity activity, long videoTimeout)
    {
        this.activity = activity;
        listener = null;
        loaded = false;
        app = null;
        campaignLoader = null;
        photoLoader = null;
        tmpImagePath = null;
        this.videoTimeout = videoTimeout;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Load a promotion campaign with a custom url to the campaign list.
     *
     * @param httpAddress http address with the campaign file.
     */
    public void loadCampaign(String httpAddress)
    {
        campaignLoader = new CampaignLoader(activity, httpAddress, new CampaignLoader.Listener()
        {
            @Override
            public void onCampaignLoaded(final Campaign campaign)
            {
                Promotion.this.onCampaignLoaded(campaign);
                campaignLoader = null;
            }

            @Override
            public void onCampaignFailedToLoad(final int code)
            {
                Log.e(TAG, "Campaign Failed to Load");
                if (listener != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                        }
                    });
                }
                campaignLoader = null;
            }
        });
        campaignLoader.load();
    }

    private void onCampaignLoaded(Campaign campaign)
    {
        this.campaign = campaign;
        for (int i = 0; i < campaign.getApps().size(); i++)
        {
            Campaign.App app = campaign.getApps().get(i);
            if (app.getDisplayCount() < app.getDisplayLimit() && !Utils.isAppInstalled(this.activity, app.getPackageName()))
            {
                this.app = app;
                break;
            }
        }
        if (app != null)
        {
            if(app.hasVideo()) {
                loadVideoPromotion();
            }
            else {
                loadImagePromotion();
            }
        }
        else
        {
            if (listener != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                    }
                });
            }
        }
    }

    private void loadVideoPromotion() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLoader = new VideoLoader(videoTimeout, app.getVideoUrl());
                videoLoader.setListener(Promotion.this);
                videoLoader.start();
            }
        });
    }

    private void loadImagePromotion() {
        photoLoader = new PhotoLoader(activity, 1, new PhotoLoader.Listener()
        {
            @Override
            public void onPhotoLoaded(String url, String bitmap)
            {
                Promotion.this.onPhotoLoaded(url, bitmap);
                photoLoader = null;
            }

            @Override
            public void onPhotoFailedToLoad(String url, int code)
            {
                if (listener != null)
                {
                    listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                }
                photoLoader = null;
            }
        });
        photoLoader.load(app.getImageUrl());
    }

    private void onPhotoLoaded(String url, String bitmapPath)
    {
        loaded = true;
        tmpImagePath = bitmapPath;
        promotionType = PromotionType.PROMOTION_TYPE_IMAGE;
        if (listener != null)
        {
            listener.onPromotionLoaded(this);
        }
    }

    /**
     * isLoaded return true if a promotion has been loaded, false otherwise.
     *
     * @return true is a promotion has been loaded, false otherwise.
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * hasPromotion return true if an app of the campaign satisfies the display conditions
     *
     * @return true if a promotion is available, false otherwise.
     */
    public boolean hasPromotion() { return app != null;}

    public Campaign.App getApp() {
        return app;
    }

    /**
     * show the promotion.
     * Note that the promotion must have been loaded before calling this function.
     */
    public void show()
    {
        if (loaded && app != null)
        {
            campaign.increaseDisplayCount(activity, app);
            Intent intent = new Intent(activity.getApplicationContext(), PromotionActivity.class);
            intent.putExtra(EXTRA_TMP_IMAGE_PATH, tmpImagePath);
            intent.putExtra(EXTRA_IMAGE_URL, this.app.getImageUrl());
            intent.putExtra(EXTRA_PACKAGE_NAME, this.app.getPackageName());
            intent.putExtra(EXTRA_PROMOTION_TYPE, promotionType.GetValue());

            if(this.app.hasVideo()) {
                intent.putExtra(EXTRA_VIDEO_URL, this.app.getVideoUrl());
                intent.putExtra(EXTRA_VIDEO_WIDTH, this.app.getVideoWidth());
                intent.putExtra(EXTRA_VIDEO_HEIGHT, this.app.getVideoHeight());
                intent.putExtra(EXTRA_HEADER_IMAGE_PATH, this.app.getHeaderImageUrl());
                intent.putExtra(EXTRA_LOGO_IMAGE_PATH, this.app.getLogoImageUrl());
                intent.putExtra(EXTRA_PLAY_IMAGE_PATH, this.app.getPlayImageUrl());
            }

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    @Override
    public void onVideoPrepared(VideoLoader videoLoader) {
        loaded = true;
        promotionType = PromotionType.PROMOTION_TYPE_VIDEO;
        if (listener != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onPromotionLoaded(Promotion.this);
                }
            });
        }
    }

    @Override
    public void onVideoError(VideoLoader videoLoader, int code) {
        loadImagePromotion();
    }

    @Override
    public void onVideoTimedOut(VideoLoader videoLoader) {
        loadImagePromotion();
    }

    public interface PromotionLoadCallback
    {
        /**
         When promotion did load we know if it's a video or a photo type
         @param isVideo true if promotion is a video, false if it's a photo
         */
        public void OnPromotionLoaded(boolean isVideo);
        void OnPromotionFailedToLoad(PromotionLoadError error);

        public enum PromotionLoadError
        {
            UNDEFINED_ERROR,
            ALREADY_IN_PROGRESS
        }
    }

    private static Promotion loadAndShow(final Activity currentActivity, long timeout,
                                         String campaignLink, final PromotionLoadCallback loadCallback,
                                         final PromotionActivity.PromotionClosedCallback closeCallback, final boolean isShownImmediate)
    {
        if (promotion != null)
        {
            if (loadCallback != null)
            {
                loadCallback.OnPromotionFailedToLoad(PromotionLoadCallback.PromotionLoadError.ALREADY_IN_PROGRESS);
            }
            return promotion;
        }
        promotion = new Promotion(currentActivity, timeout);
        promotion.setListener(new Listener()
        {
            @Override
            public void onPromotionLoaded(final Promotion promo)
            {
                if(promo.hasPromotion() && isShownImmediate)
                {
                    currentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            promo.show();
                            promotion = null;
                        }
                    });
                }
                else
                    promotion = null;
                if(loadCallback != null)
                    loadCallback.OnPromotionLoaded(promo.promotionType == PromotionType.PROMOTION_TYPE_VIDEO);
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promo, PromotionLoadCallback.PromotionLoadError error)
            {
                Log.e(TAG, "loadAndShow - onPromotionFailedToLoad");
                promotion = null;
                if (loadCallback != null)
                    loadCallback.OnPromotionFailedToLoad(error);
            }
        });
        PromotionActivity.onPromotionClosedCallback = closeCallback;
        promotion.loadCampaign(campaignLink);
        return promotion;
    }

    /**
     * This functions allow you to load and show a campaign
     *
     * @param currentActivity activity
     * @param loadCallback the callback used when the promotion is loaded or the load failed
     * @param closeCallback the callback used when the promotion is closed
     */
    public static void loadAndShow(final Activity currentActivity, PromotionLoadCallback loadCallback,
                                   PromotionActivity.PromotionClosedCallback closeCallback)
    {
        loadAndShow(currentActivity, DEFAULT_VIDEO_PREPARE_TIME_OUT, CAMPAIGN_LINK + Utils.getPackageName(currentActivity), loadCallback, closeCallback, true);
    }

    /**
     * This functions allow you to load and show a campaign
     *
     * @param currentActivity activity
     * @param timeout custom timeout
     * @param loadCallback the callback used when the promotion is loaded or the load failed
     * @param closeCallback the callback used when the promotion is closed
     */
    public static void loadAndShow(final Activity currentActivity, long timeout, PromotionLoadCallback loadCallback,
                                   PromotionActivity.PromotionClosedCallback closeCallback)
    {
        loadAndShow(currentActivity, timeout, CAMPAIGN_LINK + Utils.getPackageName(currentActivity), loadCallback, closeCallback, true);
    }

    /**
     * This functions allow you to load a campaign without showing it
     *
     * @param currentActivity activity
     * @param loadCallback the callback used when the promotion is loaded or the load failed
     * @param closeCallback the callback used when the promotion is closed
     */
    public static Promotion load(final Activity currentActivity, PromotionLoadCallback loadCallback,
                                   PromotionActivity.PromotionClosedCallback closeCallback)
    {
        return loadAndShow(currentActivity, DEFAULT_VIDEO_PREPARE_TIME_OUT, CAMPAIGN_LINK + Utils.getPackageName(currentActivity), loadCallback, closeCallback, false);
    }
}
