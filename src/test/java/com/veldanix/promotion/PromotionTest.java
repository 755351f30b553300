/*
 * Drives the promotion SDK end to end against a local promotion server, started on the bundled
 * data for each test, with a plain Robolectric activity as the host. Load results reach the shared
 * results list through one callback, as "image", "video" or a load error, and waitFor idles the
 * main looper until the first one arrives. Tests then read the started PromotionActivity intent,
 * build that activity from it and click its views. Shadowed media players and installed packages
 * steer which campaign is chosen, and setUp clears the SDK's static state so each test starts with
 * nothing loaded.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.preferences;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PromotionTest
{
    /**
     * The media player shadow is keyed on this address, so its registered media info and errors
     * apply only if the SDK plays this exact string, as the video test asserts.
     */
    private static final String RACER_VIDEO = "https://www.promo-host.example/crosspromo/videos/racer.mp4";
    private PromotionServer server;
    private Activity host;
    /**
     * Written from the SDK's callback and read only after waitFor sees it non-empty; it is cleared
     * before each new load, so index 0 is that load's result.
     */
    private final List<Object> results = new ArrayList<>();

    private final Promotion.PromotionLoadCallback loadCallback = new Promotion.PromotionLoadCallback()
    {
        @Override
        public void OnPromotionLoaded(boolean isVideo)
        {
            results.add(isVideo ? "video" : "image");
        }

        @Override
        public void OnPromotionFailedToLoad(PromotionLoadError error)
        {
            results.add(error);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetSdk();
        server = TestSupport.startServer(TestSupport.SERVER_DATA);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Returns the first callback result of a fresh loadAndShow with no close listener, so callers
     * can assert on either a string or a PromotionLoadError.
     */
    private Object loadAndShow() throws InterruptedException
    {
        results.clear();
        Promotion.loadAndShow(host, loadCallback, null);
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * With this package installed, the video tests expect the load to report a video instead of
     * the image.
     */
    private void installPuzzle()
    {
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.veldanix.puzzle";
        shadowOf(host.getPackageManager()).installPackage(puzzle);
    }

    @Test
    public void loadAndShowOpensTheImagePromotionAndReportsItsClosing() throws Exception
    {
        // A one-element array lets the lambda set a flag that the test reads after the close
        // click.
        final boolean[] closed = {false};
        Promotion.loadAndShow(host, loadCallback, () -> closed[0] = true);
        waitFor(() -> !results.isEmpty());
        assertEquals("image", results.get(0));

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.veldanix.puzzle", intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        // The downloaded image's path travels in the intent, and a non-zero length shows the file
        // was written before the callback fired.
        assertTrue(new File(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).length() > 0);

        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        ImageView image = screen.findViewById(R.id.promotion_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The expected intrinsic width of 320 shows that the screen decoded the file named in the
        // intent.
        assertEquals(320, image.getDrawable().getIntrinsicWidth());

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(closed[0]);
        assertTrue(screen.isFinishing());
        // Closing runs the close listener, finishes the screen and queues the fade_out exit
        // animation.
        assertEquals(R.anim.fade_out, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * load keeps the Promotion object for inspection and starts no activity until show() is
     * called.
     */
    @Test
    public void loadWithoutShowTellsWhatWasLoadedAndShowsLater() throws Exception
    {
        Promotion promotion = Promotion.load(host, loadCallback, null);
        waitFor(() -> !results.isEmpty());
        assertTrue(promotion.isLoaded());
        assertTrue(promotion.hasPromotion());
        assertEquals("com.veldanix.puzzle", promotion.getApp().getPackageName());
        assertEquals("com.veldanix.puzzle", promotion.getPackageName());
        assertTrue(new File(promotion.getImagePromotionPath()).isFile());
        assertNull(shadowOf(host).getNextStartedActivity());

        promotion.show();
        assertEquals(PromotionActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preparedVideoIsShownWithItsImages() throws Exception
    {
        installPuzzle();
        // The player is registered with a 3000 ms duration and a preparation delay of 0, so it
        // prepares at once and the load reports a video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RACER_VIDEO), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertEquals("video", loadAndShow());

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Promotion.PromotionType.PROMOTION_TYPE_VIDEO.GetValue(), intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, -1));
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        VideoView video = screen.findViewById(R.id.promotion_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(640, video.getLayoutParams().width);
        assertEquals(360, video.getLayoutParams().height);
        assertEquals(RACER_VIDEO, shadowOf(video).getVideoURIString());
        // The header, logo and play images become visible only later, so each one is polled rather
        // than asserted.
        for (int id : new int[]{R.id.header_image, R.id.logo_image, R.id.play_image})
        {
            waitFor(() -> screen.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void videoFallsBackToTheImageOnPlayerErrorOrTimeOut() throws Exception
    {
        installPuzzle();
        // In the first case the player throws on this source, and the load falls back to the image
        // and still succeeds.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RACER_VIDEO), new java.io.IOException("broken video"));
        assertEquals("image", loadAndShow());

        // The shadow's sources and the display counts stored by the first load are cleared, so the
        // video is tried again.
        ShadowMediaPlayer.resetStaticState();
        preferences(host).edit().clear().commit();
        // A preparation delay of -1 leaves the player unprepared, so only the wait passed to
        // loadAndShow can end the load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RACER_VIDEO), new ShadowMediaPlayer.MediaInfo(3000, -1));
        results.clear();
        Promotion.loadAndShow(host, 1000, loadCallback, null);
        // Once the video loader exists, the load is waiting on the video and nothing has been
        // reported yet.
        waitFor(() -> Promotion.promotion != null && Promotion.promotion.videoLoader != null);
        assertTrue(results.isEmpty());
        // Advancing the main looper by the same 1000 ms lets that wait run out, after which the
        // image result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        waitFor(() -> !results.isEmpty());
        assertEquals("image", results.get(0));
    }

    /**
     * Display counts persist under "PromotionDisplayCount_" plus the package name. The test
     * expects the puzzle app twice, then the racer app once, and then no candidate, which is
     * reported as UNDEFINED_ERROR with no activity started.
     */
    @Test
    public void eachShowCountsAndAppsAtTheirLimitArePassedOver() throws Exception
    {
        assertEquals("image", loadAndShow());
        assertEquals("image", loadAndShow());
        // Each getNextStartedActivity call pops the queue, so these read the first and second
        // shows' intents in order.
        assertEquals("com.veldanix.puzzle", shadowOf(host).getNextStartedActivity().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertEquals("com.veldanix.puzzle", shadowOf(host).getNextStartedActivity().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertEquals(2, preferences(host).getInt("PromotionDisplayCount_com.veldanix.puzzle", 0));

        assertEquals("image", loadAndShow());
        assertEquals("com.veldanix.racer", shadowOf(host).getNextStartedActivity().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));

        assertEquals(Promotion.PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR, loadAndShow());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void unreachableOrInvalidCampaignFailsAndASecondLoadIsRefused() throws Exception
    {
        File root = Files.createTempDirectory("campaign").toFile();
        new File(root, "crosspromo/interstitiel_android").mkdirs();
        // The new root holds only this campaign file, and its body is HTML rather than a campaign.
        Files.write(new File(root, "crosspromo/interstitiel_android/com.veldanix.rider.json").toPath(), "<html>not a campaign</html>".getBytes());
        server.stop();
        server = TestSupport.startServer(root);
        assertEquals(Promotion.PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR, loadAndShow());

        server.stop();
        assertEquals(Promotion.PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR, loadAndShow());

        // The first load has no callback and stays pending. The second is refused synchronously,
        // since its error is read without waiting.
        results.clear();
        Promotion.load(host, null, null);
        Promotion.load(host, loadCallback, null);
        assertEquals(Promotion.PromotionLoadCallback.PromotionLoadError.ALREADY_IN_PROGRESS, results.get(0));
        // Restarted so that tearDown has a running server to stop.
        server = TestSupport.startServer(root);
    }

    @Test
    public void tapOnThePromotionOpensTheStorePage() throws Exception
    {
        final List<String> taps = new ArrayList<>();
        // This static hook must be set before the activity is built; it receives the package name
        // of each tapped promotion.
        PromotionActivity.onPromotionClickedCallback = taps::add;
        Intent intent = new Intent(host, PromotionActivity.class)
                .putExtra(Promotion.EXTRA_PACKAGE_NAME, "com.veldanix.puzzle")
                .putExtra(Promotion.EXTRA_TMP_IMAGE_PATH, new File(TestSupport.SERVER_DATA, "crosspromo/images/puzzle.png").getPath());
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();

        screen.findViewById(R.id.promotion_image).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.veldanix.puzzle", store.getDataString());
        assertEquals("com.veldanix.puzzle", taps.get(0));
        // A tap opens the store page with ACTION_VIEW but leaves the promotion screen open.
        assertFalse(screen.isFinishing());
    }
}
