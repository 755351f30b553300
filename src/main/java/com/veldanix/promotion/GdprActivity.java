/*
 * Shows a full-screen consent popup whose texts and links come from the static popUpSettingsDto,
 * with a checkbox pre-set from GdprHelper's current status. Tapping the play button stores the
 * checkbox state under the shared opt-in key in the package's ".promotion" preferences. It then
 * closes the screen with a fade and only afterwards reports the same value to the static
 * resultCallback. Back presses are ignored, so the play button is the only exit this code offers.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpSettingsDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

/**
 * Consent screen built from the static popUpSettingsDto, which the caller must set before launch.
 * The choice goes to preferences and then to the static resultCallback.
 */
public class GdprActivity extends Activity {

    public static BoolResultCallback resultCallback;
    public static PopUpSettingsDto popUpSettingsDto;

    /**
     * Joins one HTML anchor per clickable link with no separator, so Link L with Header H becomes
     * an anchor showing H that opens L; an empty list yields an empty string and the links view
     * shows nothing.
     */
    private String SetUpLinks() {
        String s = new String();
        for (ClickableLinkDto link : popUpSettingsDto.PopUpStrings.ClickableLinks) {
            s += String.format("<a href=\"%s\">%s</a>", link.Link, link.Header);
        }
        return s;
    }

    private void savePlayerPreference(boolean optIn) {
        // We need an Editor object to make preference changes.
        SharedPreferences sharedPref = this.getSharedPreferences(this.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, optIn);
        // commit writes synchronously, so the value is stored before OnClick fires the callback
        // and before GdprHelper reads the key again.
        editor.commit();
    }

    private void setLayoutParams() {
        RelativeLayout layout = findViewById(R.id.content_view);
        // The cast requires the content view's layout params to be FrameLayout params, or it
        // throws ClassCastException.
        FrameLayout.LayoutParams originalParams =
                (FrameLayout.LayoutParams) layout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated
        // Sizes the panel to 85 percent of each display dimension, truncated and centered: a 1080
        // by 1920 display gives 918 by 1632.
        originalParams.width = (int) (width * 0.85);
        originalParams.height = (int) (height * 0.85);
        originalParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(originalParams);
    }

    public void OnClick(View v) {
        // Tapping the rights link hides the link itself and reveals the description view that
        // onCreate hid.
        if (v.getId() == R.id.my_rights) {
            findViewById(R.id.my_rights).setVisibility(View.INVISIBLE);
            findViewById(R.id.my_rights_description_view).setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.play_button) {
            CheckBox checkBox = findViewById(R.id.optin_choice);
            // The preference is saved before finish and the callback, so a listener that queries
            // GdprHelper sees the new choice.
            savePlayerPreference(checkBox.isChecked());
            finish();
            overridePendingTransition(0, R.anim.fade_out);
            if (resultCallback != null) {
                resultCallback.OnResult(checkBox.isChecked());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Consuming back without calling super keeps the popup open until the player taps play.
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr);
        // The rights description starts hidden until OnClick swaps it in. The fills below need
        // ExtraTexts to hold at least two entries: the first gives the rights header and first
        // paragraph, the second gives the second paragraph.
        findViewById(R.id.my_rights_description_view).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.Header));
        ((TextView) findViewById(R.id.user_terms)).setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.Description));
        ((TextView) findViewById(R.id.user_terms)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.gdpr_links)).setText(Html.fromHtml(SetUpLinks()));
        ((TextView) findViewById(R.id.gdpr_links)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.my_rights)).setText((popUpSettingsDto.PopUpStrings.ExtraTexts.get(0).Header));
        ((TextView) findViewById(R.id.my_rights_description)).setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(0).Text);
        ((TextView) findViewById(R.id.my_rights_description_second)).setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(1).Text);
        ((Button) findViewById(R.id.play_button)).setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.ActionText));
        // The box starts checked unless the stored status is REFUSED, so a first launch defaults
        // to consent.
        GDPROptInStatus gdprOptInStatus = GdprHelper.getInstance().isVeldanixGdprOptin();
        ((CheckBox) findViewById(R.id.optin_choice)).setChecked(gdprOptInStatus == GDPROptInStatus.GDPR_ACCEPTED || gdprOptInStatus == GDPROptInStatus.GDPR_FIRST_LAUNCH);
        // Runs after setContentView so content_view exists when its params are resized.
        setLayoutParams();
    }
}
