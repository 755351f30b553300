/*
 * Starts a CoronaActivity on a generated main.lua that requires one ad plug-in and records each ad
 * event as a single string in a Lua events table. Tests call plug-in functions through lua(), wait
 * for new entries with awaitEvents, and check banner views in the activity's overlay and log lines
 * through ShadowLog. The runtime listener must be registered before the activity is built, because
 * globals is set only in its onLoaded and every helper reads it.
 */
package plugin;

import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Runs Lua code in the Corona stand-in, as a game's main.lua uses the plug-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaPluginsTest
{
    /**
     * Both %s placeholders take the plug-in name, once as the module to require and once as the
     * prefix of the banner-loaded event. Each event string joins name, provider, response, adType,
     * tag and isError with spaces, ending for example in "ON_AD_FETCH interstitial INTER false".
     */
    private static final String MAIN_LUA =
            "events = {}\n"
            + "ads = require 'plugin.%s'\n"
            + "function listener(event)\n"
            + "  table.insert(events, event.name .. ' ' .. event.provider .. ' ' .. event.response .. ' ' .. event.adType .. ' ' .. event.tag .. ' ' .. tostring(event.isError))\n"
            + "end\n"
            + "Runtime:addEventListener('%sBannerLoaded', function(event) bannerLoaded = true end)\n";

    private ActivityController<CoronaActivity> controller;
    private LuaValue globals;

    private void start(String plugin) throws Exception
    {
        File main = File.createTempFile("main", ".lua");
        Files.write(main.toPath(), String.format(MAIN_LUA, plugin, plugin).getBytes());
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener()
        {
            @Override
            public void onLoaded(CoronaRuntime runtime)
            {
                // Only onLoaded is needed, to capture the Lua globals; the other hooks are left
                // empty.
                globals = runtime.getLuaState().getGlobals();
            }

            @Override
            public void onStarted(CoronaRuntime runtime)
            {
            }

            @Override
            public void onSuspended(CoronaRuntime runtime)
            {
            }

            @Override
            public void onResumed(CoronaRuntime runtime)
            {
            }

            @Override
            public void onExiting(CoronaRuntime runtime)
            {
            }
        });
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(CoronaActivity.EXTRA_MAIN_LUA, main.getPath());
        controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
    }

    private LuaValue lua(String code)
    {
        // Prefixes "return " and runs the result through Lua's load, so the code must be an
        // expression, such as a call or a comparison.
        return globals.get("load").call(LuaValue.valueOf("return " + code)).call();
    }

    private List<String> events()
    {
        List<String> events = new ArrayList<>();
        LuaValue table = globals.get("events");
        // Lua arrays start at index 1, so the loop runs from 1 up to the table's length.
        for (int i = 1; i <= table.length(); i++)
        {
            events.add(table.get(i).tojstring());
        }
        return events;
    }

    private void awaitEvents(String... expected) throws InterruptedException
    {
        // Counting the entries first means only events added afterwards are compared, in order,
        // against the expected strings.
        int before = events().size();
        waitFor(() -> events().size() >= before + expected.length);
        assertEquals(List.of(expected), events().subList(before, before + expected.length));
    }

    private static boolean logged(String tag, String text)
    {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void fyberWorksFromLua() throws Exception
    {
        start("fyber");
        for (String name : new String[]{"init", "show", "showBanner", "hideBanner", "fetch", "isAvailable", "showConsole", "getBannerHeight", "pause", "resume"})
        {
            assertTrue(name, lua("ads." + name).isfunction());
        }
        // The first init returns true and a repeat returns nil, so this plug-in accepts only one
        // init.
        assertTrue(lua("ads.init('app-7', listener, 'INTER', 'REWARD', 'BANNER', 'player-1')").toboolean());
        assertTrue(lua("ads.init('app-7') == nil").toboolean());
        waitFor(() -> logged("FairBid", "started with app id app-7"));
        // init starts the SDK and sets its listeners on the plug-in's worker thread: wait for it.
        HandlerThread worker = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof HandlerThread && thread.getName().equals("handler thread")).findFirst().get();
        // Posting a release to the worker's looper and then acquiring blocks until the worker has
        // handled every message posted before it.
        Semaphore workerDone = new Semaphore(0);
        new Handler(worker.getLooper()).post(workerDone::release);
        workerDone.acquire();

        assertTrue(lua("ads.fetch('interstitial')").toboolean());
        awaitEvents("adsRequest fyber ON_AD_FETCH interstitial INTER false");
        // An interstitial is available after a fetch and not after it has been shown, so a second
        // show fails with isError true.
        assertTrue(lua("ads.isAvailable('interstitial')").toboolean());
        assertTrue(lua("ads.show('interstitial')").toboolean());
        awaitEvents("adsRequest fyber ON_AD_SHOW interstitial INTER false", "adsRequest fyber ON_AD_HIDE interstitial INTER false");
        assertFalse(lua("ads.isAvailable('interstitial')").toboolean());
        lua("ads.show('interstitial')");
        awaitEvents("adsRequest fyber ON_AD_FAILED_SHOW interstitial INTER true");

        // The second argument becomes the event's tag in place of the placement name given at
        // init.
        lua("ads.fetch('incentivized', 'LEVEL-END')");
        awaitEvents("adsRequest fyber ON_AD_FETCH incentivized LEVEL-END false");
        lua("ads.show('incentivized', 'LEVEL-END')");
        awaitEvents("adsRequest fyber ON_AD_SHOW incentivized LEVEL-END false",
                "adsRequest fyber ON_INCENTIVIZED_AD_COMPLETE incentivized LEVEL-END false",
                "adsRequest fyber ON_AD_HIDE incentivized LEVEL-END false");

        // Banners go into the activity's overlay, whose first child here is a container holding
        // one view.
        ViewGroup overlay = controller.get().getOverlayView();
        lua("ads.showBanner()");
        awaitEvents("adsRequest fyber ON_BANNER_SHOWN banner BANNER false");
        assertTrue(lua("bannerLoaded").toboolean());
        View banner = overlay.getChildAt(0);
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        assertTrue(lua("ads.getBannerHeight()").isnumber());
        lua("ads.hideBanner()");
        waitFor(() -> banner.getVisibility() == View.GONE);
        // select('#', ...) counts the returned values, and showConsole is expected to return
        // exactly one.
        assertEquals(1, lua("select('#', ads.showConsole())").toint());
        waitFor(() -> logged("FairBid", "test suite shown"));

        // An ad event still queued on the plug-in's worker thread when the game exits is dropped.
        List<Throwable> errors = new ArrayList<>();
        // Errors thrown on the worker would otherwise go unnoticed, so they are collected here and
        // expected to stay empty.
        worker.setUncaughtExceptionHandler((thread, error) -> errors.add(error));
        Semaphore exited = new Semaphore(0);
        // Blocks the worker so that the fetch posted next stays queued behind it until after the
        // activity is destroyed.
        new Handler(worker.getLooper()).post(exited::acquireUninterruptibly);
        lua("ads.fetch('interstitial')");
        shadowOf(Looper.getMainLooper()).idle();
        int before = events().size();
        controller.pause().stop().destroy();
        exited.release();
        // Waits at most 10 seconds for the worker thread to end.
        worker.join(10000);
        assertEquals(List.of(), errors);
        // A direct request to the SDK after exit must add no event, so the table size is compared
        // with the count taken before destroy.
        com.fyber.fairbid.ads.Interstitial.request("INTER");
        Thread.sleep(100);
        // A condition that is already true is used only for the final main looper idle.
        waitFor(() -> true);
        assertEquals(before, events().size());
    }

    @Test
    public void heyzapWorksFromLua() throws Exception
    {
        start("heyzap");
        // Calling hideBanner before init is expected to raise no error.
        lua("ads.hideBanner()");
        assertTrue(lua("ads.init('publisher-9', listener)").toboolean());
        assertTrue(logged("Heyzap", "started with publisher id publisher-9"));
        lua("ads.showBanner()");
        waitFor(() -> lua("bannerLoaded").toboolean());
        ViewGroup overlay = controller.get().getOverlayView();
        assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());
        lua("ads.hideBanner()");
        // Reset so that the next wait sees the banner-loaded event fired by the second init.
        globals.set("bannerLoaded", LuaValue.FALSE);
        // Unlike the first plug-in, this one accepts a repeat init and builds a new banner as the
        // overlay's second child, which stays GONE until showBanner.
        assertTrue(lua("ads.init('publisher-9', listener)").toboolean());
        waitFor(() -> lua("bannerLoaded").toboolean());
        assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
        lua("ads.showBanner()");
        assertEquals(View.VISIBLE, overlay.getChildAt(1).getVisibility());

        for (String type : new String[]{"interstitial", "video"})
        {
            lua("ads.fetch('" + type + "')");
            // Without a tag, interstitial and video events report "default".
            awaitEvents("adsRequest heyzap ON_AD_FETCH " + type + " default false");
            assertTrue(lua("ads.isAvailable('" + type + "')").toboolean());
            lua("ads.show('" + type + "')");
            awaitEvents("adsRequest heyzap ON_AD_SHOW " + type + " default false", "adsRequest heyzap ON_AD_HIDE " + type + " default false");
        }
        lua("ads.fetch('incentivized', 'bonus')");
        awaitEvents("adsRequest heyzap ON_AD_FETCH incentivized bonus false");
        // Incentivized is reported unavailable even after its fetch, yet show still returns true
        // and runs the full show, complete and hide sequence.
        assertFalse(lua("ads.isAvailable('incentivized')").toboolean());
        assertTrue(lua("ads.show('incentivized', 'bonus')").toboolean());
        awaitEvents("adsRequest heyzap ON_AD_SHOW incentivized bonus false",
                "adsRequest heyzap ON_INCENTIVIZED_AD_COMPLETE incentivized bonus false",
                "adsRequest heyzap ON_AD_HIDE incentivized bonus false");
        // show returns false for the banner type.
        assertFalse(lua("ads.show('banner')").toboolean());

        lua("ads.pause()");
        lua("ads.resume()");
        // pause and resume are checked only through their log lines.
        assertTrue(logged("Heyzap", "expensive work paused"));
        assertTrue(logged("Heyzap", "expensive work resumed"));
        controller.pause().stop().destroy();
    }
}
