/*
 * Runs a host game's consent and promotion flow end to end against a local PromotionServer. It
 * first loads the consent policy and then calls showCpOrGdpr, which starts a PopUpActivity; the
 * player turns on every toggle and taps play. A second showCpOrGdpr call, once a result has
 * arrived, starts a PromotionActivity. Its image tap opens a store intent and its close button
 * ends the screen. Robolectric only records started activities, so each one is built here from the
 * intent the host recorded.
 */
package example;

import static com.veldanix.promotion.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.PopUpActivity;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.PromotionManager;
import com.veldanix.promotion.R;
import com.veldanix.promotion.Unity3d.IntResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import promoserver.PromotionServer;

/**
 * The host game's part, as a Unity game calls the SDK, against the promotion server stand-in:
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        PromotionServer server = new PromotionServer(new File("stubs/promoserver/data"));
        server.start();
        // From here the SDK's requests go through the local server, so they are answered from the
        // data directory given above.
        server.useAsProxy();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        GdprHelper gdpr = GdprHelper.getInstance();
        gdpr.setActivity(game);
        gdpr.getInitialData();
        System.out.println("Policy: \"" + gdpr.getPopUpWindow().Header + "\", consent: " + gdpr.isVeldanixGdprOptin());

        PromotionManager promotionManager = new PromotionManager(game);
        final List<Integer> results = new ArrayList<>();
        IntResultCallback onResult = result -> {
            System.out.println("showCpOrGdpr result: " + result);
            results.add(result);
        };
        // No choice is stored yet, so this first call starts the consent popup instead of a
        // promotion; both calls share the same result callback.
        gdpr.showCpOrGdpr(promotionManager, onResult, () -> System.out.println("Closed"), packageName -> System.out.println("Tapped " + packageName));

        // Building PopUpActivity from the recorded intent runs its onCreate with the extras the
        // SDK put there.
        Intent started = shadowOf(game).getNextStartedActivity();
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class, started).setup().get();
        System.out.println("Consent popup: \"" + ((TextView) popUp.findViewById(R.id.title)).getText() + "\"");
        LinearLayout toggles = popUp.findViewById(R.id.toggles_layout);
        for (int i = 0; i < toggles.getChildCount(); i++)
        {
            Switch toggle = toggles.getChildAt(i).findViewById(R.id.switch_element);
            System.out.println("  toggle \"" + ((TextView) toggles.getChildAt(i).findViewById(R.id.desctiption)).getText() + "\": " + toggle.isChecked() + ", the player turns it on");
            // With every toggle on, the tap on play stores the choice that the next line reads
            // back as status and age.
            toggle.setChecked(true);
        }
        popUp.findViewById(R.id.play_button).performClick();
        System.out.println("Consent: " + gdpr.isVeldanixGdprOptin() + ", age " + gdpr.returnGDPRAge());

        // Cleared so that waitFor sees only this second call's result, which arrives once the
        // promotion has finished loading.
        results.clear();
        gdpr.showCpOrGdpr(promotionManager, onResult, () -> System.out.println("Promotion closed"), packageName -> System.out.println("Tapped " + packageName));
        waitFor(() -> !results.isEmpty());
        started = shadowOf(game).getNextStartedActivity();
        // The promotion screen is built from the recorded intent; its image tap starts a view
        // intent, read back from the screen's own started activities.
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, started).setup().get();
        System.out.println("Promotion screen for " + started.getStringExtra(Promotion.EXTRA_PACKAGE_NAME) + ", image "
                + ((ImageView) promotion.findViewById(R.id.promotion_image)).getDrawable().getIntrinsicWidth() + " px wide");
        promotion.findViewById(R.id.promotion_image).performClick();
        System.out.println("Store page: " + shadowOf(promotion).getNextStartedActivity().getDataString());
        promotion.findViewById(R.id.close_button).performClick();
        server.stop();
    }
}
