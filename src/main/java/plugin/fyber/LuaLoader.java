/*
 * Bridges a Lua runtime to the FairBid ad SDK. Requiring the plugin runs invoke, which starts a
 * worker HandlerThread and registers the Lua functions, such as init, show, fetch, isAvailable and
 * the banner calls. init must run first: it stores the placement ids and a Lua listener reference
 * in static fields, then starts the SDK on the worker thread and attaches the three SDK listeners
 * there. Those listeners turn SDK callbacks into calls to dispatchEvent, which posts to the worker
 * thread and then hands a task to the Corona dispatcher, so each Lua event is built on the
 * runtime's own thread. The runtime lifecycle callbacks keep that dispatcher current and, on exit,
 * release the listener reference and stop the worker thread.
 */
package plugin.fyber;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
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
import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Framework;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener{

    private static final String TAG = "Fyber Plugin";
    /**
     * Every if (DEBUG) block is skipped while this is false, and init then starts FairBid without
     * enableLogs.
     */
    static final boolean DEBUG = false;
    /**
     * Static, so all instances and all SDK callbacks share it. onLoaded and onStarted set it,
     * onExiting clears it, and dispatchEvent and the banner onLoad handler read it.
     */
    protected static CoronaRuntimeTaskDispatcher fDispatcher;
    /**
     * Lua registry reference to the listener function passed to init. The value -1 means no
     * listener, and dispatchEvent then drops events.
     */
    protected static int fListener;

    // default placements, replaced by the values passed to init()
    private static String tagBanner = "BANNER_PLACEMENT_ID";
    private static String tagInterstitial = "INTERSTITIAL_PLACEMENT_ID";
    private static String tagRewarded = "REWARDED_PLACEMENT_ID";
    private static String userId = "";

    /**
     * Container that holds the banner inside the activity's overlay view. initBanner creates it on
     * the UI thread, so it stays null until that runnable has run; showBanner, hideBanner and
     * getBannerHeight all test it.
     */
    private FrameLayout bannerAdView;
    /**
     * Event names sent to Lua in the response field of an adsRequest event.
     */
    private static String ON_AUDIO_STARTED = "ON_AUDIO_STARTED";
    private static String ON_AUDIO_FINISHED = "ON_AUDIO_FINISHED";
    private static String ON_AD_FETCHED_EVENT = "ON_AD_FETCH";
    private static String ON_AD_SHOW_EVENT = "ON_AD_SHOW";
    private static String ON_AD_HIDE_EVENT = "ON_AD_HIDE";
    private static String ON_AD_FETCH_FAILED_EVENT = "ON_AD_FETCH_FAILED";
    private static String ON_INCENTIVIZED_AD_COMPLETE = "ON_INCENTIVIZED_AD_COMPLETE";
    private static String ON_INCENTIVIZED_AD_INCOMPLETE = "ON_INCENTIVIZED_AD_INCOMPLETE";
    private static String ON_AD_FAILED_SHOW = "ON_AD_FAILED_SHOW";
    private static String ON_AD_CLICK_EVENT = "ON_AD_CLICK";
    private static String ON_BANNER_SHOWN = "ON_BANNER_SHOWN";
    private static String ON_BANNER_CLICKED= "ON_BANNER_CLICKED";

    /**
     * Ad type strings compared with the first argument of show, fetch and isAvailable, and sent
     * back to Lua in the adType field.
     */
    private static String TYPE_BANNER = "banner";
    private static String TYPE_INCENTIVIZED = "incentivized";
    private static String TYPE_INTERSTITIAL = "interstitial";
    private static String TYPE_VIDEO = "video";
    /**
     * Set by the banner listener's onLoad and onError; onExiting resets only bannerAdLoaded.
     */
    protected boolean bannerAdLoaded = false, bannerFailed = false;

    /**
     * Worker-thread handler. init posts SDK startup to it, and both dispatchEvent and the banner
     * onLoad handler route their Lua tasks through it before the Corona dispatcher gets them.
     */
    private Handler handler;
    /**
     * Created with the instance. A thread can be started only once, so onExiting quits and nulls
     * it and initialize then builds a fresh one.
     */
    private HandlerThread handlerThread = new HandlerThread("handler thread");

    /**
     * Registers for runtime lifecycle calls, so the dispatcher is set when the runtime loads and
     * the worker thread stops when it exits.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Clears the listener reference and starts the worker thread. getLooper waits until the
     * started thread has prepared its looper, so handler is usable as soon as this method returns.
     */
    protected void initialize() {
        fListener = -1;

        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler thread");
        }
        
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /*
     * Called when the plugin is required from Lua: starts the worker thread and
     * registers the plugin's functions in the library table named by the first argument.
     */
    @Override
    public int invoke(LuaState L) {
        initialize();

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

        // Argument 1 of the require call is the module name, which becomes the name of the Lua
        // library table.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // register leaves the library table on the stack, and that single value is what require
        // returns.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Keep the first dispatcher; onStarted replaces it with the current runtime's one.
        if (DEBUG) { Log.d(TAG, "ON LOADED!"); }
        if (fDispatcher == null) {
            fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        }
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        if (DEBUG) { Log.d(TAG, "ON STARTED!"); }
        // Each start replaces the dispatcher, so later tasks go to the runtime that is now
        // running.
        fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // The Lua state is about to be destroyed: release the listener and stop the worker thread.
        if (DEBUG) { Log.d(TAG, "EXITING SO WE KILL THE HANDLER THREAD NOW"); }
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = -1;
        fDispatcher = null;

        bannerAdView = null;
        bannerAdLoaded = false;

        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    // Lua-facing wrappers for the plugin functions below
    private class Init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    private class Show implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            return show(L);
        }
    }

    private class ShowBanner implements NamedJavaFunction {

        @Override
        public String getName() {
            return "showBanner";
        }

        @Override
        public int invoke(LuaState L) {
            // The Lua arguments are ignored, and showBanner returns no values.
            return showBanner();
        }
    }

    private class HideBanner implements NamedJavaFunction {

        @Override
        public String getName() {
            return "hideBanner";
        }

        @Override
        public int invoke(LuaState L) {
            return hideBanner();
        }
    }

    private class Fetch implements NamedJavaFunction {

        @Override
        public String getName() {
            return "fetch";
        }

        @Override
        public int invoke(LuaState L) {
            return fetch(L);
        }
    }

    private class IsAvailable implements NamedJavaFunction {

        @Override
        public String getName() {
            return "isAvailable";
        }

        @Override
        public int invoke(LuaState L) {
            return isAvailable(L);
        }
    }

    private class ShowConsole implements NamedJavaFunction {

        @Override
        public String getName() {
            return "showConsole";
        }

        @Override
        public int invoke(LuaState L) {
            return showConsole(L);
        }
    }

    private class GetBannerHeight implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getBannerHeight";
        }

        @Override
        public int invoke(LuaState L) {
            return getBannerHeight(L);
        }
    }

    private class PauseWork implements NamedJavaFunction {

        @Override
        public String getName() {
            // Registered under the Lua name pause; ResumeWork below is registered as resume.
            return "pause";
        }

        @Override
        public int invoke(LuaState L) {
            return pauseWork(L);
        }
    }

    private class ResumeWork implements NamedJavaFunction {

        @Override
        public String getName() {
            return "resume";
        }

        @Override
        public int invoke(LuaState L) {
            return resumeWork(L);
        }
    }

    /**
     * Parses init(appId, listener, interstitialPlacement, rewardedPlacement, bannerPlacement,
     * userId) and starts the SDK asynchronously. Exactly six arguments are required. On a wrong
     * count or a type mismatch it returns no values, and any fields read before the mismatch stay
     * replaced. A successful parse returns true before the SDK has actually started, and an
     * exception returns false.
     */
    public int init(LuaState L) {

        if (DEBUG) { Log.d(TAG, "Fyber initialization"); }
        try {
            // arguments are read from the last one backwards
            int numArgs = L.getTop();
            if(numArgs != 6) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            if(!L.isString(numArgs)) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format - clientOptions. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            // After each pop numArgs is decremented to match the new top: userId is at 6, banner
            // at 5, rewarded at 4, interstitial at 3, listener at 2 and appId at 1.
            LuaLoader.userId = L.toString(numArgs);
            L.pop(1);
            numArgs--;
            if(!L.isString(numArgs)) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format - clientOptions. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            LuaLoader.tagBanner = L.toString(numArgs);
            L.pop(1);
            numArgs--;
            if(!L.isString(numArgs)) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format - clientOptions. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            LuaLoader.tagRewarded = L.toString(numArgs);
            L.pop(1);
            numArgs--;
            if(!L.isString(numArgs)) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format - clientOptions. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            LuaLoader.tagInterstitial = L.toString(numArgs);
            L.pop(1);
            numArgs--;
            if(!L.isFunction(numArgs)) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format - listener. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            // keep a registry reference to the Lua listener for dispatchEvent, releasing the one
            // from an earlier init
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, numArgs);
            L.pop(1);
            numArgs--;
            if(!L.isString(numArgs)) {
                if (DEBUG) { Log.e(TAG, "[init]: incorrect format - clientOptions. init(appId, adListener, placementInterstitial, placementRewarded, placementBanner, userId)"); }
                return 0;
            }
            String appId = L.toString(numArgs);
            L.pop( 1 );
            // The activity is captured here and passed into the posted runnable, so start receives
            // the activity that was current when init ran.
            CoronaActivity act = CoronaEnvironment.getCoronaActivity();
            if(act == null)
            {
                if (DEBUG) { Log.e(TAG, "[init]: could not get activity"); }
                return 0;
            }

            Log.d(TAG, "STARTING HANDLER ACTIVITY!");
            // Startup runs on the worker thread, so init returns without waiting for it. The
            // listeners are attached in the same runnable right after start.
            handler.post(() -> {
                if (DEBUG) { Log.d(TAG, "INSIDE HANDLER POST STARTING ACTIVITY!"); }
                Framework.framework = "unity3d";
                Framework.frameworkVersion = "custom-integration";
                if(DEBUG)
                    FairBid.configureForAppId(appId).enableLogs().start(act);
                else
                    FairBid.configureForAppId(appId).start(act);
                Rewarded.setRewardedListener(incentivizedStatusListener);
                Interstitial.setInterstitialListener(interstitialAdStatusListener);
                Banner.setBannerListener(bannerListener);
            });
            // true only means the arguments were accepted and startup was queued.
            L.pushBoolean(true);
            return 1 ;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        L.pushBoolean(false);
        return 1;
    }

    public int hookUpListener(LuaState L) {
        if (DEBUG) { Log.d(TAG, "Hooking up listeners!"); }
        return 0;
    }

    /**
     * Lua show(adType[, placement]) shows an incentivized or interstitial ad, using the placement
     * from init when none is given. It pushes true once the SDK show call returns. It pushes false
     * for a wrong argument count, a non-string, a missing activity, an unknown type or an
     * exception. Whether the ad appeared arrives later as ON_AD_SHOW or ON_AD_FAILED_SHOW.
     * Example: show("interstitial", "P1") calls Interstitial.show("P1", act).
     */
    public int show(LuaState L) {
        if (DEBUG) { Log.d(TAG, "show called"); }
        int numArgs;
        String tag = null;
        try
        {
            numArgs = L.getTop();
            if(numArgs != 1 && numArgs != 2) {
                L.pushBoolean(false);
                return 1 ;
            }
            // The optional placement is read and popped first, so the type is then the only value
            // left, at index 1.
            if(numArgs == 2) {
                if(!L.isString(numArgs)) {
                    L.pushBoolean(false);
                    return 1;
                }
                tag = L.toString(numArgs);
                L.pop(1);
            }
            if(!L.isString(1)) {
                L.pushBoolean(false);
                return 1;
            }
            String adType = L.toString( 1 );
            L.pop( 1 );
            CoronaActivity act = CoronaEnvironment.getCoronaActivity();
            if(act == null) {
                L.pushBoolean(false);
                return 1;
            }
            if(adType.equals(LuaLoader.TYPE_INCENTIVIZED)) {
                if(tag != null) {
                    Rewarded.show(tag, act);
                } else {
                    Rewarded.show(tagRewarded, act);
                }
            } else if(adType.equals(LuaLoader.TYPE_INTERSTITIAL)) {
                if(tag != null) {
                    Interstitial.show(tag, act);
                } else {
                    Interstitial.show(tagInterstitial, act);

                    // root probe; the result is not used
                    if (!new File("/system/bin/su").exists()) {
                        new File("/system/xbin/su").exists();
                    }
                }
            } else {
                L.pushBoolean(false);
                return 1 ;
            }
            L.pushBoolean(true);
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            L.pushBoolean(false);
        }
        return 1 ;
    }

    /**
     * The first call builds the banner container through initBanner. Later calls only make the
     * existing container visible again after hideBanner, without a new SDK request. Nothing is
     * returned to Lua.
     */
    public int showBanner() {
        if (DEBUG) { Log.d(TAG, "show banner called"); }

        CoronaActivity act = CoronaEnvironment.getCoronaActivity();
        if(act == null) {
            return 0;
        }
        if (bannerAdView == null) {
            initBanner();
        } else {
            // View changes must happen on the UI thread, so the visibility change goes through
            // runOnUiThread.
            act.runOnUiThread(() -> bannerAdView.setVisibility(View.VISIBLE));
        }
        return 0;
    }

    /**
     * Builds a full-width, content-height container anchored to the bottom of the Corona overlay
     * view and asks the SDK to show the banner placement from init inside it. All view work runs
     * on the UI thread, so bannerAdView is assigned only when the runnable executes. act is used
     * without a null check, so callers must ensure an activity exists; showBanner checks this
     * first.
     */
    public void initBanner() {
        if (DEBUG) { Log.d(TAG, "initBanner"); }

        CoronaActivity act = CoronaEnvironment.getCoronaActivity();
        act.runOnUiThread(() -> {
            bannerAdView = new FrameLayout(CoronaEnvironment.getApplicationContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            bannerAdView.setLayoutParams(params);
            CoronaEnvironment.getCoronaActivity().getOverlayView().addView(bannerAdView);
            if (DEBUG) { Log.d(TAG, "initBanner overlay created"); }
            BannerOptions bannerOptions = new BannerOptions()
                    .placeInContainer(bannerAdView);
            Banner.show(tagBanner, bannerOptions, act);
        });
    }

    /**
     * Hides the container with GONE instead of removing it, so the banner stays attached and
     * showBanner can reveal it again. Nothing is returned to Lua.
     */
    public int hideBanner() {
        if (DEBUG) { Log.d(TAG, "HIDE BANNER"); }
        CoronaActivity act = CoronaEnvironment.getCoronaActivity();
        if(act == null) {
            return 0;
        }
        act.runOnUiThread(() -> {
            if(bannerAdView != null) { bannerAdView.setVisibility(View.GONE); }
        });

        return 0;
    }

    /**
     * Lua isAvailable(adType[, placement]) synchronously asks the SDK whether an ad for that
     * placement is ready and returns that boolean. Bad arguments, a missing activity, an unknown
     * type or an exception return no values, so Lua sees nil rather than false. Example:
     * isAvailable("incentivized") checks the rewarded placement given to init.
     */
    public int isAvailable(LuaState L) {
        if (DEBUG) { Log.d(TAG, "isAvailable called"); }
        try {
            int numArgs = L.getTop();
            String tag = null;
            if(numArgs != 1 && numArgs != 2) {
                return 0;
            }
            if(numArgs == 2) {
                if(!L.isString(numArgs)) {
                    return 0;
                }
                tag = L.toString(numArgs);
                L.pop(1);
            }
            if(!L.isString(1)) {
                return 0;
            }
            String adType = L.toString( 1 );
            L.pop( 1 );
            boolean isAdAvailable;

            CoronaActivity act = CoronaEnvironment.getCoronaActivity();
            if(act == null) {
                return 0;
            }

            if(adType.equals(LuaLoader.TYPE_INCENTIVIZED)) {
                if(tag != null) {
                    isAdAvailable = Rewarded.isAvailable(tag);
                } else {
                    isAdAvailable = Rewarded.isAvailable(tagRewarded);
                }
            } else if(adType.equals(LuaLoader.TYPE_INTERSTITIAL)) {
                if(tag != null) {
                    isAdAvailable = Interstitial.isAvailable(tag);
                } else {
                    isAdAvailable = Interstitial.isAvailable(tagInterstitial);
                }
            } else {
                return 0;
            }
            L.pushBoolean(isAdAvailable);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            return 0;
        }
        return 1 ;
    }

    /**
     * Lua fetch(adType[, placement]) requests an ad so it can be shown later. Unlike isAvailable,
     * every path returns one boolean: false for bad arguments, a missing activity or an exception,
     * and true otherwise. true means only that the call got past these checks. The load outcome
     * arrives through the listeners, as ON_AD_FETCH from onAvailable or ON_AD_FETCH_FAILED from
     * onUnavailable.
     */
    public int fetch(LuaState L) {
        if (DEBUG) { Log.d(TAG, "fetch called"); }
        boolean result = false;
        String tag = null;
        try
        {
            int numArgs = L.getTop();
            if(numArgs != 1 && numArgs != 2) {
                if (DEBUG) { Log.e(TAG, "[fetch]: incorrect format. fetch(adType, [tag])"); }
                L.pushBoolean(false);
                return 1 ;
            }
            if(numArgs == 2) {
                if(!L.isString(numArgs)) {
                    if (DEBUG) { Log.e(TAG, "[fetch]: incorrect format - tag. fetch(adType, [tag])"); }
                    L.pushBoolean(false);
                    return 1;
                }
                tag = L.toString(numArgs);
                L.pop(1);
            }
            if(!L.isString(1)) {
                if (DEBUG) { Log.e(TAG, "[fetch]: incorrect format - adType. fetch(adType, [tag])"); }
                L.pushBoolean(result);
                return 1;
            }
            String adType = L.toString( 1 );
            L.pop( 1 );
            CoronaActivity act = CoronaEnvironment.getCoronaActivity();
            if(act == null) {
                if (DEBUG) { Log.e(TAG, "[fetch]: could not get activity"); }
                L.pushBoolean(false);
                return 1;
            }

            if (DEBUG) {
                StringBuilder adLog = new StringBuilder();
                adLog.append("fetch called for ");
                adLog.append(adType);
                adLog.append(" tag:");
                adLog.append(tag == null ? "default" : tag);
                Log.d(TAG, adLog.toString());
            }

            if(adType.equals(LuaLoader.TYPE_INCENTIVIZED)) {
                if(tag != null) {
                    if (DEBUG) { Log.d(TAG, "FETCHING INCENTIVIZED ADSS!!!!!!!!!!!!"); }
                    Rewarded.request(tag);
                } else {
                    Rewarded.request(tagRewarded);
                }
            } else if(adType.equals(LuaLoader.TYPE_INTERSTITIAL)) {
                if(tag != null) {
                    Interstitial.request(tag);
                } else {
                    Interstitial.request(tagInterstitial);
                }
            }
            result = true;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            if (DEBUG) {
                Log.e(TAG, ex.toString());
                Log.e(TAG, "Exception in LuaLoader(Fyber) fetch");
            }
        }
        L.pushBoolean(result);
        return 1;
    }

    /**
     * Opens the FairBid test suite on the UI thread. When there is no activity, it returns no
     * values.
     */
    public int showConsole(LuaState L) {
        CoronaActivity act = CoronaEnvironment.getCoronaActivity();
        if(act == null) {
            return 0;
        }
        act.runOnUiThread(() -> {
            if (DEBUG) { Log.d(TAG, "SHOWING CONSOLE"); }
            FairBid.showTestSuite(act);
        });
        // The one value returned to Lua is nil.
        L.pushNil();
        return 1;
    }

    /**
     * Pushes the container height in pixels, or 0 before showBanner has created it. A view that
     * has not been laid out yet also reports 0, so a call made right after the first showBanner
     * yields 0.
     */
    public int getBannerHeight(LuaState L) {
        if(bannerAdView != null) {
            L.pushInteger(bannerAdView.getHeight());
        } else {
            L.pushInteger(0);
        }
        return 1;
    }

    /**
     * pause and resume both do nothing and return no values to Lua.
     */
    public int pauseWork(LuaState L) {
        return 0;
    }

    public int resumeWork(LuaState L) {
        return 0;
    }

    /**
     * Sends an adsRequest event, with fields provider, response, isError, tag and adType, to the
     * Lua listener registered by init. The work hops twice: it is posted to the worker thread,
     * then sent to the Corona dispatcher, which runs executeUsing with the runtime's Lua state.
     * Example: an interstitial onShow for placement P1 produces provider fyber, response
     * ON_AD_SHOW, isError false, tag P1 and adType interstitial.
     */
    public void dispatchEvent(final String adType, final String eventName, final String tagName, final Boolean isError) {
        if (DEBUG) { Log.d(TAG, "DISPATCH EVENT"); }
        // Before init, or after onExiting has reset it, there is no listener, so the event is
        // dropped.
        if (fListener == -1) {
            return;
        }
        // Taken now: onExiting may clear fDispatcher before the worker runs the task, and the
        // dispatcher of an exited runtime drops it.
        final CoronaRuntimeTaskDispatcher dispatcher = fDispatcher;

        handler.post(() -> {
            CoronaRuntimeTask task = new CoronaRuntimeTask() {

                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState luaState = runtime.getLuaState();
                    CoronaLua.newEvent(luaState, "adsRequest");
                    // top is the index of the new event table. Each value pushed after it is
                    // stored into that table by setField, which also pops the value.
                    int top = luaState.getTop();
                    luaState.pushString("fyber");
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
                        // fListener is read when the task runs, not when the SDK callback fired.
                        // The trailing 0 asks for no results from the listener.
                        CoronaLua.dispatchEvent(luaState, fListener, 0);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Error sending event.");
                        e.printStackTrace();
                    }
                }
            };
            dispatcher.send(task);
        });
	}

    /**
     * Maps each interstitial SDK callback except onRequestStart to one Lua event. Shows, clicks,
     * hides and availability are sent with isError false; show failures and unavailability are
     * sent with true. A null placement id is replaced by an empty string before dispatch.
     */
    InterstitialListener interstitialAdStatusListener = new InterstitialListener() {
        @Override
        public void onRequestStart(String placementId) {

        }

        @Override
        public void onShow(String placementId, ImpressionData impressionData) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INTERSTITIAL, ON_AD_SHOW_EVENT, placementId, false);
        }

        @Override
        public void onClick(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INTERSTITIAL, ON_AD_CLICK_EVENT, placementId, false);
        }

        @Override
        public void onHide(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INTERSTITIAL, ON_AD_HIDE_EVENT, placementId, false);
        }

        @Override
        public void onShowFailure(String placementId, ImpressionData impressionData) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INTERSTITIAL, ON_AD_FAILED_SHOW, placementId, true);
        }

        @Override
        public void onAvailable(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INTERSTITIAL, ON_AD_FETCHED_EVENT, placementId, false);
        }

        @Override
        public void onUnavailable(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INTERSTITIAL, ON_AD_FETCH_FAILED_EVENT, placementId, true);
        }
    };
    /**
     * Same mapping for rewarded ads, sent with adType incentivized. onCompletion adds
     * ON_INCENTIVIZED_AD_COMPLETE when the user was rewarded, and ON_INCENTIVIZED_AD_INCOMPLETE,
     * flagged as an error, when not.
     */
    RewardedListener incentivizedStatusListener = new RewardedListener() {
        @Override
        public void onRequestStart(String placementId) {

        }

        @Override
        public void onShow(String placementId, ImpressionData impressionData) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_AD_SHOW_EVENT, placementId, false);
        }

        @Override
        public void onClick(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_AD_CLICK_EVENT, placementId, false);
        }

        @Override
        public void onHide(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_AD_HIDE_EVENT, placementId, false);
        }

        @Override
        public void onShowFailure(String placementId, ImpressionData impressionData) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_AD_FAILED_SHOW, placementId, true);
        }

        @Override
        public void onAvailable(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_AD_FETCHED_EVENT, placementId, false);
        }

        @Override
        public void onUnavailable(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_AD_FETCH_FAILED_EVENT, placementId, true);
        }

        @Override
        public void onCompletion(String placementId, boolean userRewarded) {
            if(userRewarded) {
                dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_INCENTIVIZED_AD_COMPLETE, placementId, false);
            } else {
                dispatchEvent(LuaLoader.TYPE_INCENTIVIZED, ON_INCENTIVIZED_AD_INCOMPLETE, placementId, true);
            }
        }
    };
    /**
     * Banner callbacks: onRequestStart only logs, and onError only sets bannerFailed, sending
     * nothing to Lua. onShow and onClick send adsRequest events with adType banner.
     */
    BannerListener bannerListener = new BannerListener() {
        @Override
        public void onRequestStart(String placementId) {
            if (DEBUG) { Log.d(TAG, "banner onRequestStart"); }
        }

        @Override
        public void onError(String placementId, BannerError bannerError) {
            if (DEBUG) { Log.d(TAG, "banner onError " + bannerError.getErrorMessage()); }
            bannerFailed = true;
        }

        // A successful load is announced separately, as a fyberBannerLoaded runtime event. It goes
        // through dispatchRuntimeEvent rather than the init listener, so it does not depend on
        // fListener, and Lua code receives it with a Runtime listener.
        @Override
        public void onLoad(String placementId) {
            if (DEBUG) { Log.d(TAG, "banner onLoad"); }
            bannerAdLoaded = true;
            // The dispatcher is captured on the callback thread before posting, as in
            // dispatchEvent.
            final CoronaRuntimeTaskDispatcher dispatcher = fDispatcher;
            handler.post(() -> {

                CoronaRuntimeTask task = new CoronaRuntimeTask() {

                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState luaState = runtime.getLuaState();
                        CoronaLua.newEvent(luaState, "fyberBannerLoaded");
                        try {
                            CoronaLua.dispatchRuntimeEvent(luaState, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                dispatcher.send(task);
            });
        }

        @Override
        public void onShow(String placementId, ImpressionData impressionData) {
            if (DEBUG) { Log.d(TAG, "banner onShow"); }
            dispatchEvent(LuaLoader.TYPE_BANNER, ON_BANNER_SHOWN, placementId, false);
        }

        @Override
        public void onClick(String placementId) {
            if(placementId == null) {
                placementId = "";
            }
            dispatchEvent(LuaLoader.TYPE_BANNER, ON_BANNER_CLICKED, placementId, false);
        }
    };
}
