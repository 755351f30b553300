/*
 * Robolectric tests of GdprHelper's consent flow against a local PromotionServer. They cover
 * fetching and caching the policy, the status queries read from preferences, and the consent
 * popup. They also cover restarting the popup after it is killed, and showCpOrGdpr's path from
 * consent to promotion, failure and time-out. Each test first calls TestSupport.resetSdk, starts
 * the server and binds the singleton helper to a new host activity. Robolectric only records
 * started activities, so the tests build each one from the recorded intent.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.preferences;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.veldanix.promotion.Unity3d.PromotionResultEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConsentTest
{
    private PromotionServer server;
    private Activity host;
    private GdprHelper helper;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetSdk();
        server = TestSupport.startServer(TestSupport.SERVER_DATA);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        helper = GdprHelper.getInstance();
        helper.setActivity(host);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Asserts that the host's next started activity is the popup, then builds it; setup takes it
     * from onCreate through onResume.
     */
    private PopUpActivity startedPopUp()
    {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PopUpActivity.class, intent).setup().get();
    }

    @Test
    public void initialDataIsFetchedOnceAndCachedOtherwiseTheDefaultIsUsed() throws Exception
    {
        // With the server stopped the fetch fails, so the built-in default with header "Your
        // privacy" is used and nothing is cached.
        server.stop();
        helper.getInitialData();
        assertEquals("Your privacy", helper.getPopUpWindow().Header);
        assertNull(preferences(host).getString(GdprHelper.SHARED_PREFS_Policies_Json, null));

        // Second round: the reachable server supplies its own policy, which is cached as JSON in
        // preferences.
        TestSupport.resetSdk();
        server = TestSupport.startServer(TestSupport.SERVER_DATA);
        GdprHelper.getInstance().setActivity(host);
        GdprHelper.getInstance().getInitialData();
        assertEquals("We value your privacy", GdprHelper.getInstance().getPopUpWindow().Header);
        assertTrue(preferences(host).getString(GdprHelper.SHARED_PREFS_Policies_Json, "").contains("We value your privacy"));

        // Third round: the server is down again, yet the cached JSON is used rather than the
        // one-toggle default; two toggles prove the cache was read.
        server.stop();
        TestSupport.resetSdk();
        GdprHelper.getInstance().setActivity(host);
        GdprHelper.getInstance().getInitialData();
        assertEquals(2, GdprHelper.getInstance().getPopUpWindow().ToggleDto.size());
    }

    @Test
    public void statusQueriesFollowTheCachedPolicyAndTheStoredChoice() throws Exception
    {
        // Before getInitialData nothing is cached, and the queries fall back to no first popup,
        // first-launch status, age 0, an empty stored value and country US.
        assertFalse(helper.isFirstPopUpAvailable());
        assertEquals(GDPROptInStatus.GDPR_FIRST_LAUNCH, helper.isVeldanixGdprOptin());
        assertEquals(0, helper.returnGDPRAge());
        assertEquals("", helper.getSharedPolicyValue(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY));
        assertEquals("US", helper.getLocaleCountry());

        helper.getInitialData();
        assertTrue(helper.isFirstPopUpAvailable());
        assertEquals(GDPROptInStatus.GDPR_FIRST_LAUNCH, helper.isVeldanixGdprOptin());
        // Marking a non-GDPR country stores "false" under the opt-in key, which then reads back as
        // GDPR_REFUSED.
        helper.setNotGDPRCountry();
        assertEquals(GDPROptInStatus.GDPR_REFUSED, helper.isVeldanixGdprOptin());
        assertEquals("false", helper.getSharedPolicyValue(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY));

        TestSupport.resetSdk();
        // With preferences cleared and a cached policy whose IsFirstPopUpAvailable is false, the
        // status reads as accepted and "true" is stored.
        preferences(host).edit().clear().putString(GdprHelper.SHARED_PREFS_Policies_Json, "{\"IsFirstPopUpAvailable\":false}").commit();
        GdprHelper.getInstance().setActivity(host);
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED, GdprHelper.getInstance().isVeldanixGdprOptin());
        assertEquals("true", GdprHelper.getInstance().getSharedPolicyValue(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY));

        // Once the activity is unbound, the status queries throw instead of returning a fallback.
        GdprHelper.getInstance().setActivity(null);
        RuntimeException error = assertThrows(RuntimeException.class, () -> GdprHelper.getInstance().isVeldanixGdprOptin());
        assertEquals("Activity not set.", error.getMessage());
        assertThrows(RuntimeException.class, () -> GdprHelper.getInstance().returnGDPRAge());
    }

    @Test
    public void consentPopupShowsThePolicyAndStoresTheChoice() throws Exception
    {
        helper.getInitialData();
        final List<Boolean> results = new ArrayList<>();
        // The callback receives the consent choice as a Boolean; peeking leaves the intent in
        // place for startedPopUp.
        helper.openUnityVeldanixGdprWindow(results::add);
        assertTrue(shadowOf(host).peekNextStartedActivity().getBooleanExtra(PopUpActivity.IS_UNITY, false));
        PopUpActivity popUp = startedPopUp();

        assertEquals("We value your privacy", ((TextView) popUp.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) popUp.findViewById(R.id.gdpr_links)).getText().toString().contains("Terms of use"));
        assertEquals("PLAY", ((TextView) popUp.findViewById(R.id.play_button)).getText().toString());
        LinearLayout toggles = popUp.findViewById(R.id.toggles_layout);
        // The server's policy has two toggles. The first defaults on and Analytics defaults off,
        // and that default is already stored as AnalyticsOptIn false.
        assertEquals(2, toggles.getChildCount());
        Switch analytics = toggles.getChildAt(1).findViewById(R.id.switch_element);
        assertEquals("Analytics", ((TextView) toggles.getChildAt(1).findViewById(R.id.desctiption)).getText().toString());
        assertTrue(((Switch) toggles.getChildAt(0).findViewById(R.id.switch_element)).isChecked());
        assertFalse(analytics.isChecked());
        assertFalse(preferences(host).getBoolean("AnalyticsOptIn", true));

        // my_rights reveals the rights description; pressing back is then expected to leave the
        // popup open rather than finish it.
        popUp.findViewById(R.id.my_rights).performClick();
        assertEquals(View.VISIBLE, popUp.findViewById(R.id.my_rights_description_view).getVisibility());
        assertTrue(((TextView) popUp.findViewById(R.id.my_rights_description)).getText().toString().startsWith("We and our partners"));
        popUp.onBackPressed();
        assertFalse(popUp.isFinishing());

        // Each toggle change is stored at once under its identifier, before play is tapped.
        analytics.setChecked(true);
        assertTrue(preferences(host).getBoolean("AnalyticsOptIn", false));
        // With Analytics now on, play finishes the popup and reports true once, and the status
        // becomes accepted with age 18.
        popUp.findViewById(R.id.play_button).performClick();
        assertTrue(popUp.isFinishing());
        assertEquals(List.of(true), results);
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED, helper.isVeldanixGdprOptin());
        assertEquals(18, helper.returnGDPRAge());
    }

    @Test
    public void unityPopupKilledInTheBackgroundIsStartedAgain()
    {
        // A null callback is passed. The popup is answered and torn down, and after that the host
        // starts nothing new.
        helper.openUnityVeldanixGdprWindow(null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<PopUpActivity> answered = Robolectric.buildActivity(PopUpActivity.class, intent).setup();
        answered.get().findViewById(R.id.play_button).performClick();
        answered.pause().stop().destroy();
        assertNull(shadowOf(host).getNextStartedActivity());

        // A popup built from the same intent but destroyed without an answer makes the host start
        // PopUpActivity again.
        ActivityController<PopUpActivity> backgrounded = Robolectric.buildActivity(PopUpActivity.class, intent).setup();
        backgrounded.pause().stop().destroy();
        assertEquals(PopUpActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showCpOrGdprAsksForConsentFirstThenShowsThePromotion() throws Exception
    {
        helper.getInitialData();
        PromotionManager manager = new PromotionManager(host);
        final List<Object> results = new ArrayList<>();
        final List<String> taps = new ArrayList<>();
        // No choice is stored, so the first call opens the popup; play with the default toggles
        // reports __PROMOTION_GDPR_REFUSED and then the close callback.
        helper.showCpOrGdpr(manager, results::add, () -> results.add("closed"), taps::add);
        startedPopUp().findViewById(R.id.play_button).performClick();
        assertEquals(List.of(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue(), "closed"), results);

        results.clear();
        // With a choice now stored, the second call loads a promotion from the server; waitFor
        // polls until the result arrives.
        helper.showCpOrGdpr(manager, results::add, () -> results.add("closed"), taps::add);
        waitFor(() -> !results.isEmpty());
        assertEquals(PromotionResultEnum.PROMOTION_LOADED.GetValue(), results.get(0));
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The image tap reports the promoted package through the tap callback, and close then adds
        // "closed" after PROMOTION_LOADED.
        screen.findViewById(R.id.promotion_image).performClick();
        assertEquals(List.of("com.veldanix.puzzle"), taps);
        screen.findViewById(R.id.close_button).performClick();
        assertEquals(List.of(PromotionResultEnum.PROMOTION_LOADED.GetValue(), "closed"), results);
    }

    @Test
    public void showCpOrGdprReportsAFailedOrTimedOutPromotion() throws Exception
    {
        helper.getInitialData();
        helper.setNotGDPRCountry();
        final List<Object> results = new ArrayList<>();
        // With the server down, loading fails and is reported as PROMOTION_FAILED_UNDEFINED_ERROR.
        server.stop();
        helper.showCpOrGdpr(new PromotionManager(host), results::add, null, null);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue()), results);

        // A listening socket that never answers. Pointing https.proxyPort at it makes the request
        // hang, so the manager's time-out decides the result.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            results.clear();
            helper.showCpOrGdpr(new PromotionManager(host), results::add, null, null);
            // Advancing the main looper's clock by LOAD_TIME_OUT runs the posted time-out without
            // waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PromotionManager.LOAD_TIME_OUT));
            assertEquals(List.of(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue()), results);
            // A timed-out load starts no promotion screen.
            assertNull(shadowOf(host).getNextStartedActivity());
        }
        // A new server replaces the stopped one, so tearDown has a running server to stop.
        server = TestSupport.startServer(TestSupport.SERVER_DATA);
    }
}
