/*
 * Helpers used by both test packages: startServer brings up a server on a data root, waitFor polls
 * while running the main looper, preferences opens the SDK's store, and resetSdk clears static
 * state by reflection.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import promoserver.PromotionServer;

/**
 * Shared by the tests: the promotion server stand-in on the bundled data, waiting for background
 * work while the main looper runs, and the reset of the SDK's process-wide state between tests.
 */
public class TestSupport
{
    public static final File SERVER_DATA = new File("stubs/promoserver/data");

    public static PromotionServer startServer(File root) throws Exception
    {
        PromotionServer server = new PromotionServer(root);
        server.start();
        server.useAsProxy();
        return server;
    }

    /**
     * Polls every 5 ms for at most 10 seconds, idling the main looper on each round so callbacks
     * posted from background threads can run. The final idle runs any work queued by the step that
     * made the condition true.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences preferences(Activity activity)
    {
        // Mode 0 is private; the store's name is the package name followed by ".promotion".
        return activity.getSharedPreferences(activity.getPackageName() + ".promotion", 0);
    }

    public static void resetSdk() throws Exception
    {
        Promotion.promotion = null;
        // These GdprHelper statics are private, so they are cleared through reflection, and each
        // test gets a fresh helper state.
        for (String name : new String[]{"instance", "popUpWindowDto"})
        {
            Field field = GdprHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
