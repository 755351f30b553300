/*
 * Starts a CoronaActivity on a Lua script named in its intent, runs the main looper for about two
 * seconds, prints the overlay's child count and then takes the activity through pause, stop and
 * destroy.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs examples/corona/main.lua in the Corona stand-in for two seconds, then exits the game:
 * mvn -B test -Dtest=CoronaExample
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(CoronaActivity.EXTRA_MAIN_LUA, "examples/corona/main.lua");
        ActivityController<CoronaActivity> game = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        // 200 rounds of idle plus a 10 ms sleep make about two seconds; idle runs queued
        // main-thread work, and the sleep lets other threads advance.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("The overlay holds " + game.get().getOverlayView().getChildCount() + " banner views; the game exits.");
        game.pause().stop().destroy();
    }
}
