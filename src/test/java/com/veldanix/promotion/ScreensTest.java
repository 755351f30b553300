/*
 * Builds the consent screens and the web promotion screen directly, feeding them through their
 * static fields and collecting their answers in the results list through static callbacks. setUp
 * clears the SDK's static state and gives the consent helper a host activity, whose preferences
 * are where stored answers are checked. The link and extraText builders fill the plain field
 * holders that the consent settings take.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpSettingsDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    private final List<Object> results = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GdprHelper.getInstance().setActivity(host);
    }

    private static ClickableLinkDto link(String header, String url)
    {
        ClickableLinkDto link = new ClickableLinkDto();
        link.Header = header;
        link.Link = url;
        return link;
    }

    private static PopUpSettingsDto.ExtraText extraText(String header, String text)
    {
        PopUpSettingsDto.ExtraText extraText = new PopUpSettingsDto.ExtraText();
        extraText.Header = header;
        extraText.Text = text;
        return extraText;
    }

    /**
     * The age question carries one link span and a link movement method so the link can be tapped.
     * The panel takes 85% of the display width, for example (int)(480 * 0.85) = 408 pixels on a
     * display 480 pixels wide. Back is ignored.
     */
    @Test
    public void ageCheckAsksTheAgeAndAnswersEachButton()
    {
        GdprAgeCheckActivity.resultCallback = results::add;
        GdprAgeCheckActivity over = Robolectric.buildActivity(GdprAgeCheckActivity.class).setup().get();
        TextView question = over.findViewById(R.id.are_you_16_yo);
        assertTrue(question.getText().toString().contains("16 years old"));
        assertEquals(1, ((Spanned) question.getText()).getSpans(0, question.length(), URLSpan.class).length);
        assertTrue(question.getMovementMethod() instanceof LinkMovementMethod);
        int width = over.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals((int) (width * 0.85), over.findViewById(R.id.content_view).getLayoutParams().width);
        over.onBackPressed();
        assertFalse(over.isFinishing());

        // Answering over 16 opens the consent screen and finishes without reporting a result,
        // which is why results ends up holding only the under-15 answer.
        over.findViewById(R.id.over16).performClick();
        assertTrue(over.isFinishing());
        assertEquals(GdprActivity.class.getName(), shadowOf(over).getNextStartedActivity().getComponent().getClassName());

        GdprAgeCheckActivity under = Robolectric.buildActivity(GdprAgeCheckActivity.class).setup().get();
        // Answering under 15 stores the opt-out and reports false exactly once.
        under.findViewById(R.id.under15).performClick();
        assertTrue(under.isFinishing());
        assertFalse(preferences(host).getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, true));
        assertEquals(List.of(false), results);
    }

    @Test
    public void consentScreenShowsTheSettingsAndStoresTheCheckbox()
    {
        PopUpSettingsDto settings = new PopUpSettingsDto();
        settings.PopUpStrings = new PopUpSettingsDto.PopUpStrings();
        // The header is HTML, and the title is expected to show the rendered text without the bold
        // tags.
        settings.PopUpStrings.Header = "<b>Privacy</b>";
        settings.PopUpStrings.Description = "Read our terms.";
        settings.PopUpStrings.ActionText = "CONTINUE";
        // Both link headers are joined in one text view, which reads "PolicyTerms".
        settings.PopUpStrings.ClickableLinks = List.of(link("Policy", "http://a.example"), link("Terms", "http://b.example"));
        // The second extra text has an empty header, and its body is expected in the second
        // description view.
        settings.PopUpStrings.ExtraTexts = List.of(extraText("Your rights", "You may ask for your data."), extraText("", "You may object."));
        GdprActivity.popUpSettingsDto = settings;
        GdprActivity.resultCallback = results::add;
        GdprActivity screen = Robolectric.buildActivity(GdprActivity.class).setup().get();

        assertEquals("Privacy", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Read our terms.", ((TextView) screen.findViewById(R.id.user_terms)).getText().toString());
        assertEquals("PolicyTerms", ((TextView) screen.findViewById(R.id.gdpr_links)).getText().toString());
        assertEquals("Your rights", ((TextView) screen.findViewById(R.id.my_rights)).getText().toString());
        assertEquals("You may object.", ((TextView) screen.findViewById(R.id.my_rights_description_second)).getText().toString());
        // The rights description stays INVISIBLE until the rights header is tapped.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.my_rights_description_view).getVisibility());
        CheckBox choice = screen.findViewById(R.id.optin_choice);
        // Opt-in starts checked. Unchecking it before play makes both the callback value and the
        // stored preference false.
        assertTrue(choice.isChecked());

        screen.findViewById(R.id.my_rights).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_rights_description_view).getVisibility());
        choice.setChecked(false);
        screen.findViewById(R.id.play_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(List.of(false), results);
        assertFalse(preferences(host).getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, true));
    }

    @Test
    public void webPromotionShowsItsHtmlAndCloses()
    {
        // The sample contains '#' and '%', so decoding the base64 payload back to the same string
        // shows that the page reaches the WebView unchanged.
        WebPromotionActivity.htmlContent = "<html><body style=\"color: #336699\"><h1>New game, 100% free</h1></body></html>";
        WebPromotionActivity.onPromotionClosed = () -> results.add("closed");
        WebPromotionActivity screen = Robolectric.buildActivity(WebPromotionActivity.class).setup().get();
        WebView webView = screen.findViewById(R.id.webView);
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        assertEquals("base64", loaded.encoding);
        assertEquals(WebPromotionActivity.htmlContent, new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8));

        ViewGroup root = (ViewGroup) webView.getParent();
        // The close control is the second child of the WebView's parent. Clicking it runs
        // onPromotionClosed and finishes the screen.
        root.getChildAt(1).performClick();
        assertEquals(List.of("closed"), results);
        assertTrue(screen.isFinishing());
    }
}
