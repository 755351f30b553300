/*
 * Exposes the Heyzap ads SDK to Lua code in a Corona app. invoke registers a small library whose
 * entries are thin NamedJavaFunction wrappers, and each wrapper forwards to an outer method that
 * reads its arguments from the Lua stack, matches the ad type string and calls the matching SDK
 * class. init has to run first: it keeps a reference to the Lua listener in the static fListener,
 * starts the SDK, attaches the status listeners and creates the banner view. Video, interstitial
 * and incentivized callbacks come back through dispatchEvent as "adsRequest" events, which run on
 * the Lua side through the static task dispatcher that the runtime lifecycle methods keep current.
 * The single banner view is coordinated by the bannerHidden, bannerAdLoaded and bannerFailed
 * flags, which Lua calls and banner callbacks both read and write.
 */
package plugin.heyzap;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.heyzap.internal.Logger;
import com.heyzap.sdk.ads.BannerAdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.heyzap.sdk.ads.VideoAd;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * One instance is both the Lua function that builds the library and a runtime listener, so the
 * banner state that Lua calls and SDK callbacks share lives on that instance.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String TAG = "HeyZapPlugin";

    /**
     * Sends work to the Lua runtime's thread. It is created in onLoaded or onStarted and cleared
     * in onExiting, and both dispatchEvent and the banner-loaded callback send their tasks through
     * it.
     */
    protected static CoronaRuntimeTaskDispatcher fDispatcher;
    /**
     * Registry reference to the listener function passed to init. The value -1 means there is
     * none, and dispatchEvent drops every event while it is -1.
     */
    protected static int fListener;

    /**
     * These strings become the "response" field of the "adsRequest" event that dispatchEvent
     * builds.
     */
    private static String ON_AD_SHOW_EVENT = "ON_AD_SHOW";
    private static String ON_AD_CLICK_EVENT = "ON_AD_CLICK";
    private static String ON_AD_HIDE_EVENT = "ON_AD_HIDE";
    private static String ON_AD_FETCHED_EVENT = "ON_AD_FETCH";
    private static String ON_AD_FETCH_FAILED_EVENT = "ON_AD_FETCH_FAILED";
    private static String ON_AD_FAILED_SHOW = "ON_AD_FAILED_SHOW";

    /**
     * Set once a banner load succeeds. After that, showBanner changes visibility directly instead
     * of waiting for onAdLoaded.
     */
    protected boolean bannerAdLoaded = false;
    /**
     * Cleared once initBanner has added the view and started its first load. onExiting sets it
     * back.
     */
    protected boolean bannerNotYetShown = true;
    /**
     * Last visibility that Lua asked for: true until showBanner runs and true again after
     * hideBanner. initBanner and onAdLoaded read it to choose between GONE and VISIBLE.
     */
    protected boolean bannerHidden = true;
    /**
     * Set by onAdError. The next showBanner clears it and starts a new load instead of changing
     * visibility.
     */
    protected boolean bannerFailed = false;

    /**
     * Sent by incentiveResultListener. Only the incomplete result is flagged as an error.
     */
    private static String ON_INCENTIVIZED_AD_COMPLETE = "ON_INCENTIVIZED_AD_COMPLETE";
    private static String ON_INCENTIVIZED_AD_INCOMPLETE = "ON_INCENTIVIZED_AD_INCOMPLETE";

    private static String ON_AUDIO_STARTED = "ON_AUDIO_STARTED";
    private static String ON_AUDIO_FINISHED = "ON_AUDIO_FINISHED";

    /**
     * show, fetch and isAvailable match these against the adType argument, and events report them
     * as adType. Only fetch accepts "banner".
     */
    private static String TYPE_INTERSTITIAL = "interstitial";
    private static String TYPE_INCENTIVIZED = "incentivized";
    private static String TYPE_VIDEO = "video";
    private static String TYPE_BANNER = "banner";

    /**
     * The one banner view, made in init. It is null before init and after onExiting, and the
     * banner methods check for that.
     */
    private BannerAdView bannerAdView;

    /**
     * Registering here means the dispatcher exists once the runtime reports it has loaded or
     * started, and is cleared when it exits.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    protected void initialize() {
        // Every load of the library forgets any earlier listener, so no events reach Lua until
        // init supplies a new one.
        fListener = -1;
    }

    @Override
    public int invoke(LuaState luaState) {
        initialize();

        // Each Lua name comes from the class's getName. For example, PauseWork is exposed as
        // "pause" and ResumeWork as "resume".
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new Init(),
            new Show(),
            new ShowBanner(),
            new HideBanner(),
            new Fetch(),
            new IsAvailable(),
            new ShowConsole(),
            new GetBannerHeight(),
            new PauseWork(),
            new ResumeWork()
        };
        // Argument 1 is the library name that the Lua side loads this module under. register
        // builds the library table under that name, and the 1 returned hands that table back to
        // Lua.
        String libName = luaState.toString( 1 );
        luaState.register(libName, luaFunctions);

        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Only fills a missing dispatcher. onStarted always replaces it with one bound to the
        // runtime it is given.
        if (fDispatcher == null) {
            fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        }
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // The listener reference is released against the exiting runtime's Lua state, and
        // fListener goes back to -1, so dispatchEvent stops sending. The dispatcher and banner
        // view are dropped along with it.
        LuaState luaState = runtime.getLuaState();
        CoronaLua.deleteRef(luaState, fListener);
        fListener = -1;
        fDispatcher = null;
        bannerAdView = null;
        bannerAdLoaded = false;
        bannerNotYetShown = true;
    }

    /**
     * Init and the wrappers after it only supply the Lua name and forward the call. All argument
     * checks and return counts belong to the outer methods.
     */
    private class Init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        /*
         HeyZap.init(heyZapKey, listener)
         */
        @Override
        public int invoke(LuaState luaState) {
            return init(luaState);
        }
    }

    private class Show implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show";
        }

        /*
         HeyZap.show(adType, tag)
         */
        @Override
        public int invoke(LuaState luaState) {
            return show(luaState);
        }
    }

    private class ShowBanner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showBanner";
        }

        /*
         HeyZap.showBanner()
         */
        @Override
        public int invoke(LuaState luaState) {
            // Any arguments from Lua are ignored here and in hideBanner.
            return showBanner();
        }
    }

    private class HideBanner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "hideBanner";
        }

        /*
         HeyZap.hideBanner()
         */
        @Override
        public int invoke(LuaState luaState) {
            return hideBanner();
        }
    }

    private class Fetch implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fetch";
        }

        /*
         HeyZap.fetch(adType, [tag])
         */
        @Override
        public int invoke(LuaState luaState) {
            return fetch(luaState);
        }
    }

    private class IsAvailable implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isAvailable";
        }

        /*
         HeyZap.isAvailable(adType, [tag])
         */
        @Override
        public int invoke(LuaState luaState) {
            return isAvailable(luaState);
        }
    }

    private class ShowConsole implements NamedJavaFunction {
        @Override
        public String getName() { return "showConsole"; }

        /*
         HeyZap.showConsole()
         */
        @Override
        public int invoke(LuaState luaState) { return showConsole(luaState); }
    }

    private class GetBannerHeight implements NamedJavaFunction {
        @Override
        public String getName() { return "getBannerHeight"; }

        /*
         HeyZap.getBannerHeight()
         */
        @Override
        public int invoke(LuaState luaState) { return getBannerHeight(luaState); }
    }

    private class PauseWork implements NamedJavaFunction {
        @Override
        public String getName() { return "pause"; }

        @Override
        public int invoke(LuaState luaState) { return pauseWork(luaState); }
    }

    private class ResumeWork implements NamedJavaFunction {
        @Override
        public String getName() { return "resume"; }

        @Override
        public int invoke(LuaState luaState) { return resumeWork(luaState); }
    }

    /*
        HeyZap.init(heyZapKey, listener)
     */
    public int init(LuaState luaState) {
        // The outcome depends on how the call fails. init("key", fn) pushes true. A wrong argument
        // count or type logs, pushes nothing and returns 0, so the Lua caller gets nil. An
        // exception while starting the SDK pushes false.
        boolean success = false;

        try {
            int index = luaState.getTop();

            // Exactly two arguments are required, because the listener is expected at index 2.
            if (index != 2){
                Log.e(TAG, "[init]: incorrect format. init(heyZapKey, listener)");
                return 0;
            }

            // validate listener as last param
            if (luaState.isFunction(index)){
                // Arguments are read from the top down. The listener at index 2 is referenced and
                // popped, so the key is then at the new top, index 1. A listener from an earlier
                // init is released first.
                CoronaLua.deleteRef(luaState, fListener);
                fListener = CoronaLua.newRef(luaState, index);
                luaState.pop(1);
            } else {
                Log.e(TAG, "[init]: incorrect format - listener. init(heyZapKey, listener)");
                return 0;
            }

            // After the pop, the top is index 1, which should hold the key.
            index = luaState.getTop();

            // if the first parameter is a string, grab it
            String heyZapKey;

            // Lua's string test also accepts a number, which toString then returns in its string
            // form.
            if (!luaState.isString(index)){
                Log.e(TAG, "[init]: incorrect format - clientOptions. init(heyZapKey, listener)");
                return 0;
            } else {
                heyZapKey = luaState.toString(index);
                luaState.pop(1);
            }

            // A return here still leaves the new listener stored in fListener.
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null){
                Log.e(TAG, "[init]: could not get activity");
                return 0;
            }

            HeyzapAds.framework = "corona";
            Log.e(TAG, "!!!HeyzapAds.Start call!!!");
            HeyzapAds.start(heyZapKey, activity, 0);

            // SET LISTENER FOR AD EVENT STATUSES
            VideoAd.setOnStatusListener(videoAdStatusListener);
            // These listeners are set on the SDK classes rather than on an instance, so a second
            // init replaces them. Each one passes its own adType string into dispatchEvent.
            IncentivizedAd.setOnStatusListener(incentivizedStatusListener);
            IncentivizedAd.setOnIncentiveResultListener(incentiveResultListener);
            InterstitialAd.setOnStatusListener(interstitialAdStatusListener);

            // INIT BANNER
            bannerAdView = new BannerAdView(activity);
            // The listener is attached before initBanner starts the load, so onAdLoaded or
            // onAdError sees the result.
            bannerAdView.setBannerListener(bannerListener);
            // initBanner posts its work with runOnUiThread, so adding the view and starting its
            // first load may happen after init has returned.
            initBanner();

            // Set banner size based on device
            HeyzapAds.BannerOptions bannerOptions = bannerAdView.getBannerOptions();
            // Smart banner size is set for both size settings. The real height is only known after
            // layout, which is why getBannerHeight reads the view itself.
            bannerOptions.setAdmobBannerSize(HeyzapAds.CreativeSize.SMART_BANNER);
            bannerOptions.setGenericBannerSize(HeyzapAds.CreativeSize.SMART_BANNER);


            // Reached only when every step above ran without throwing.
            success = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        luaState.pushBoolean(success);
        return 1;
    }

    /*
        HeyZap.show(adType, tag)
     */
    public int show(LuaState luaState) {
        // Every path pushes exactly one boolean: false for a wrong count, a non-string argument,
        // no activity, an unknown type or an exception. True only means the display call returned.
        // Whether the ad actually appeared arrives later as ON_AD_SHOW or ON_AD_FAILED_SHOW.
        boolean success = false;
        try {
            int index = luaState.getTop();

            // Validate
            if (index != 1 && index != 2){
                luaState.pushBoolean(success);
                return 1;
            }

            String tag = null;

            // Test if we received a tag
            if (index == 2){
                if (!luaState.isString(index)){
                    luaState.pushBoolean(false);
                    return 1;
                } else {
                    tag = luaState.toString(index);
                    luaState.pop(1);
                    index = luaState.getTop();
                }
            }

            // Validate adType
            String adType;
            if (!luaState.isString(index)){
                luaState.pushBoolean(success);
                return 1;
            } else {
                adType = luaState.toString(index);
                luaState.pop(1);
            }

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null){
                luaState.pushBoolean(success);
                return 1;
            }

            // "banner" matches none of these branches and returns false. Banners go through
            // showBanner.
            if (adType.equals(TYPE_INCENTIVIZED)){
                if (tag != null) {
                    IncentivizedAd.display(activity, tag);
                } else {
                    IncentivizedAd.display(activity);
                }
            } else if (adType.equals(TYPE_INTERSTITIAL)){
                if (tag != null) {
                    InterstitialAd.display(activity, tag);
                } else {
                    InterstitialAd.display(activity);
                }
            } else if (adType.equals(TYPE_VIDEO)) {
                if (tag != null) {
                    VideoAd.display(activity, tag);
                } else {
                    VideoAd.display(activity);
                }
            } else {
                luaState.pushBoolean(success);
                return 1;
            }

            success = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        luaState.pushBoolean(success);
        return 1;
    }

    /*
        HeyZap.showBanner()
     */
    public int showBanner(){

        // Returns no values to Lua. When there is no activity, nothing changes, including
        // bannerHidden.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null){
            return 0;
        }

        // Set before the branch so that a load still in flight is shown by onAdLoaded. For
        // example, calling showBanner right after init with the load unfinished leaves the view
        // GONE until onAdLoaded reads this false value and makes it VISIBLE.
        bannerHidden = false;

        // After a failed load, this only starts a new load. A loaded banner is made visible on the
        // UI thread. Before the first load completes, onAdLoaded makes it visible.
        if(bannerFailed){
            bannerFailed = false;
            // Once this retry succeeds, onAdLoaded sees bannerHidden false and shows the banner.
            // If it fails again, onAdError sets bannerFailed so the next showBanner retries.
            bannerAdView.load();
        } else if (bannerAdLoaded && bannerAdView != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerAdView.setVisibility(View.VISIBLE);
                }
            });
        }


        return 0;
    }

    /**
     * Expects init to have just checked the activity and created bannerAdView. View changes and
     * adding to the overlay run on the UI thread.
     */
    public void initBanner(){
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Full width with height taken from the content; the bottom gravity pins the
                // banner to the lower edge of the overlay.
                FrameLayout.LayoutParams bannerParams =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM);
                bannerAdView.setLayoutParams(bannerParams);
                // bannerHidden starts true, so a first init adds the view GONE. If showBanner
                // already ran before init, bannerHidden is false and the view is added visible,
                // then filled by the load.
                if (bannerHidden){
                    bannerAdView.setVisibility(View.GONE);
                }

                CoronaEnvironment.getCoronaActivity().getOverlayView().addView(bannerAdView);

                // The load starts only after the view is in the overlay, and its result goes to
                // bannerListener.
                bannerAdView.load();
                bannerNotYetShown = false;
            }
        });
    }

    /*
        HeyZap.hideBanner()
     */
    public int hideBanner(){
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null){
            return 0;
        }

        // Set at once, outside the UI thread, so that a load finishing after this call leaves the
        // view GONE.
        bannerHidden = true;

        // Android views must be changed on the UI thread, so the visibility change is posted
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No view before init or after the runtime exits.
                if (bannerAdView != null) {
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        });

        return 0;
    }

    /*
        HeyZap.isAvailable(adType, tag)
     */
    public int isAvailable(LuaState luaState) {
        // Unlike show and fetch, bad input or an exception returns 0 values, so the Lua caller
        // gets nil rather than false. Only a valid call pushes a boolean. For example,
        // isAvailable("interstitial") pushes the SDK's answer, while isAvailable("banner") returns
        // nothing.
        boolean isAvailable = false;

        try {
            int index = luaState.getTop();

            // Validate
            if (index != 1 && index != 2){
                return 0;
            }

            String tag = null;

            // Test if we received a tag
            if (index == 2){
                if (!luaState.isString(index)){
                    return 0;
                } else {
                    tag = luaState.toString(index);
                    luaState.pop(1);
                    index = luaState.getTop();
                }
            }

            // Validate adType
            String adType;
            if (!luaState.isString(index)){
                return 0;
            } else {
                adType = luaState.toString(index);
                luaState.pop(1);
            }

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null){
                return 0;
            }

            if (adType.equals(TYPE_INCENTIVIZED)){
                if (tag != null) {
                    isAvailable = IncentivizedAd.isAvailable(tag);
                } else {
                    isAvailable = IncentivizedAd.isAvailable();
                }
            } else if (adType.equals(TYPE_INTERSTITIAL)){
                if (tag != null) {
                    isAvailable = InterstitialAd.isAvailable(tag);
                } else {
                    isAvailable = InterstitialAd.isAvailable();
                }
            } else if (adType.equals(TYPE_VIDEO)) {
                if (tag != null) {
                    isAvailable = VideoAd.isAvailable(tag);
                } else {
                    isAvailable = VideoAd.isAvailable();
                }
            } else {
                return 0;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

        luaState.pushBoolean(isAvailable);
        return 1;
    }

    /*
        HeyZap.fetch(adType, tag)
     */
    public int fetch(LuaState luaState) {
        // Pushes one boolean on every path. An adType matching none of the four strings falls
        // through the chain without any call and still reports true, since success is set after
        // it.
        boolean success = false;

        try {
            int index = luaState.getTop();

            // Validate
            if (index != 1 && index != 2){
                Log.e(TAG, "[fetch]: incorrect format. fetch(adType, [tag])");
                luaState.pushBoolean(success);
                return 1;
            }

            String tag = null;

            // Test if we received a tag
            if (index == 2){
                if (!luaState.isString(index)){
                    Log.e(TAG, "[fetch]: incorrect format - tag. fetch(adType, [tag])");
                    luaState.pushBoolean(success);
                    return 1;
                } else {
                    tag = luaState.toString(index);
                    luaState.pop(1);
                    index = luaState.getTop();
                }
            }

            // Validate adType
            String adType;
            if (!luaState.isString(index)){
                Log.e(TAG, "[fetch]: incorrect format - adType. fetch(adType, [tag])");
                luaState.pushBoolean(success);
                return 1;
            } else {
                adType = luaState.toString(index);
                luaState.pop(1);
            }

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null){
                Log.e(TAG, "[fetch]: could not get activity");
                luaState.pushBoolean(success);
                return 1;
            }

            if (adType.equals(TYPE_INCENTIVIZED)){
                if (tag != null) {
                    IncentivizedAd.fetch(tag);
                } else {
                    IncentivizedAd.fetch();
                }
            } else if (adType.equals(TYPE_INTERSTITIAL)){
                if (tag != null) {
                    InterstitialAd.fetch(tag);
                } else {
                    InterstitialAd.fetch();
                }
            } else if (adType.equals(TYPE_VIDEO)) {
                if (tag != null) {
                    VideoAd.fetch(tag);
                } else {
                    VideoAd.fetch();
                }
            } else if (adType.equals(TYPE_BANNER)){
                // Before init there is no view, so fetching "banner" does nothing but still
                // reports true.
                if(bannerAdView != null) {
                    bannerAdView.load();
                }
            }

            success = true;

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
            Log.e(TAG, "Exception in LuaLoader(Heyzap) fetch");
        }

        luaState.pushBoolean(success);
        return 1;
    }

    public int showConsole(LuaState luaState){
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity == null){
            return 0;
        }

        // The SDK's test activity is launched from the UI thread, and the Lua call returns without
        // waiting for it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "SHOWING CONSOLE");
                HeyzapAds.startTestActivity(activity);
            }
        });

        // The one value returned to Lua is nil.
        luaState.pushNil();
        return 1;
    }

    public int getBannerHeight(LuaState luaState){
        int height = 0;
        // getHeight is the laid-out pixel height, so it stays 0 until the view has been through
        // layout. It is also 0 when no view exists yet.
        if (bannerAdView != null){
            height = bannerAdView.getHeight();
        }

        luaState.pushInteger(height);
        return 1;
    }

    public int pauseWork(LuaState luaState){
        // This and resumeWork only forward to the SDK and return no values to Lua.
        HeyzapAds.pauseExpensiveWork();
        return 0;
    }

    public int resumeWork(LuaState luaState){
        HeyzapAds.resumeExpensiveWork();
        return 0;
    }

    /**
     * Every callback replaces a null tag with "" so the event always carries a string tag. Fetch
     * and show failures set isError to true. For example, onFailedToFetch(null) yields response
     * "ON_AD_FETCH_FAILED", tag "", isError true and adType "video". The audio callbacks have no
     * tag and send "".
     */
    HeyzapAds.OnStatusListener videoAdStatusListener = new HeyzapAds.OnStatusListener() {
        @Override
        public void onShow(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_VIDEO, ON_AD_SHOW_EVENT, tag, false);
        }
        @Override
        public void onClick(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_VIDEO, ON_AD_CLICK_EVENT, tag, false);
        }
        @Override
        public void onHide(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_VIDEO, ON_AD_HIDE_EVENT, tag, false);
        }
        @Override
        public void onFailedToShow(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_VIDEO, ON_AD_FAILED_SHOW, tag, true);
        }
        @Override
        public void onAvailable(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_VIDEO, ON_AD_FETCHED_EVENT, tag, false);
        }
        @Override
        public void onFailedToFetch(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_VIDEO, ON_AD_FETCH_FAILED_EVENT, tag, true);
        }

        @Override
        public void onAudioStarted() {
            dispatchEvent(TYPE_VIDEO, ON_AUDIO_STARTED, "", false);
        }

        @Override
        public void onAudioFinished() {
            dispatchEvent(TYPE_VIDEO, ON_AUDIO_FINISHED, "", false);
        }
    };

    /**
     * Same mapping as the video listener, with adType "interstitial".
     */
    HeyzapAds.OnStatusListener interstitialAdStatusListener = new HeyzapAds.OnStatusListener() {
        @Override
        public void onShow(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INTERSTITIAL, ON_AD_SHOW_EVENT, tag, false);
        }
        @Override
        public void onClick(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INTERSTITIAL, ON_AD_CLICK_EVENT, tag, false);
        }
        @Override
        public void onHide(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INTERSTITIAL, ON_AD_HIDE_EVENT, tag, false);
        }
        @Override
        public void onFailedToShow(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INTERSTITIAL, ON_AD_FAILED_SHOW, tag, true);
        }
        @Override
        public void onAvailable(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INTERSTITIAL, ON_AD_FETCHED_EVENT, tag, false);
        }
        @Override
        public void onFailedToFetch(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INTERSTITIAL, ON_AD_FETCH_FAILED_EVENT, tag, true);
        }

        @Override
        public void onAudioStarted() {
            dispatchEvent(TYPE_INTERSTITIAL, ON_AUDIO_STARTED, "", false);
        }

        @Override
        public void onAudioFinished() {
            dispatchEvent(TYPE_INTERSTITIAL, ON_AUDIO_FINISHED, "", false);
        }
    };

    /**
     * Same mapping as the video listener, with adType "incentivized". The reward outcome comes
     * separately from incentiveResultListener.
     */
    HeyzapAds.OnStatusListener incentivizedStatusListener = new HeyzapAds.OnStatusListener() {
        @Override
        public void onShow(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INCENTIVIZED, ON_AD_SHOW_EVENT, tag, false);
        }
        @Override
        public void onClick(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INCENTIVIZED, ON_AD_CLICK_EVENT, tag, false);
        }
        @Override
        public void onHide(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INCENTIVIZED, ON_AD_HIDE_EVENT, tag, false);
        }
        @Override
        public void onFailedToShow(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INCENTIVIZED, ON_AD_FAILED_SHOW, tag, true);
        }
        @Override
        public void onAvailable(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INCENTIVIZED, ON_AD_FETCHED_EVENT, tag, false);
        }
        @Override
        public void onFailedToFetch(String tag) {
            if (tag == null){
                tag = "";
            }
            dispatchEvent(TYPE_INCENTIVIZED, ON_AD_FETCH_FAILED_EVENT, tag, true);
        }

        @Override
        public void onAudioStarted() {
            dispatchEvent(TYPE_INCENTIVIZED, ON_AUDIO_STARTED, "", false);
        }

        @Override
        public void onAudioFinished() {
            dispatchEvent(TYPE_INCENTIVIZED, ON_AUDIO_FINISHED, "", false);
        }
    };

    /**
     * The tag is passed to dispatchEvent as received, with no replacement of null. onIncomplete is
     * the only callback here flagged as an error.
     */
    HeyzapAds.OnIncentiveResultListener incentiveResultListener = new HeyzapAds.OnIncentiveResultListener() {
        @Override
        public void onComplete(String tag) {
            dispatchEvent(TYPE_INCENTIVIZED, ON_INCENTIVIZED_AD_COMPLETE, tag, false);
        }
        @Override
        public void onIncomplete(String tag) {
            dispatchEvent(TYPE_INCENTIVIZED, ON_INCENTIVIZED_AD_INCOMPLETE, tag, true);
        }
    };


    /**
     * Clicks are ignored. A load updates the flags and sends its own "heyzapBannerLoaded" event.
     * An error only sets bannerFailed, which the next showBanner acts on, and sends nothing to
     * Lua.
     */
    HeyzapAds.BannerListener bannerListener = new HeyzapAds.BannerListener() {
        @Override
        public void onAdClicked(BannerAdView banner) {

        }

        @Override
        public void onAdLoaded(BannerAdView banner) {
            // It stays true from here on, so later showBanner and hideBanner calls just toggle
            // visibility.
            bannerAdLoaded = true;
            // A banner that finishes loading after hideBanner (or before any showBanner) stays
            // GONE, and one that showBanner asked for before its load finished is made visible.
            if (bannerHidden){

                bannerAdView.setVisibility(View.GONE);
            } else {
                bannerAdView.setVisibility(View.VISIBLE);
            }

            // Posted to the UI thread and then sent through the dispatcher, so the event is built
            // on the Lua thread. It is a runtime-wide event rather than a call to fListener, so it
            // is sent whether or not init stored a listener.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CoronaRuntimeTask task =  new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            LuaState luaState = runtime.getLuaState();
                            CoronaLua.newEvent(luaState, "heyzapBannerLoaded");
                            try {
                                CoronaLua.dispatchRuntimeEvent(luaState, 0);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    fDispatcher.send(task);
                }
            });
        }

        @Override
        public void onAdError(BannerAdView banner, HeyzapAds.BannerError bannerError) {
            // The view is not reloaded here. The retry waits for the next showBanner.
            bannerFailed = true;
        }
    };

    // Event API
    public void dispatchEvent(final String adType, final String eventName, final String tagName, final Boolean isError){
        // Events are dropped while no listener is set. The check happens on the calling thread,
        // before anything is posted.
        if( fListener != -1 ) {
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            // Hops to the UI thread first and then hands a task to fDispatcher, which runs it on
            // the Lua side where the Lua state may be used.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            LuaState luaState = runtime.getLuaState();
                            // newEvent pushes a table named "adsRequest", and top is that table's
                            // index, so every setField below fills that table. The result is, for
                            // example, { name = "adsRequest", provider = "heyzap", response =
                            // "ON_AD_SHOW", isError = false, tag = "", adType = "video" }.
                            CoronaLua.newEvent(luaState, "adsRequest");

                            int top = luaState.getTop();

                            luaState.pushString("heyzap");
                            luaState.setField(top, "provider");

                            luaState.pushString(eventName);
                            luaState.setField(top, "response");

                            luaState.pushBoolean(isError);
                            luaState.setField(top, "isError");

                            luaState.pushString(tagName);
                            luaState.setField(top, "tag");

                            luaState.pushString(adType);
                            luaState.setField(top, "adType");

                            try {
                                // Calls the function that fListener refers to with the event
                                // table. A failure is logged and does not stop later events.
                                CoronaLua.dispatchEvent(luaState, fListener, 0);
                            } catch (Exception ex){
                                Logger.log("Error sending event.");
                                ex.printStackTrace();
                            }
                        }
                    };

                    fDispatcher.send(task);

                }
            });
        }
    }
}
