/*
 * Shows a consent popup whose texts, links, toggles and action label come from the popup settings
 * that GdprHelper returns, kept in a static field that every instance shares. onCreate fills the
 * views and ends in setLayoutParams, which sizes the card and then builds one switch row per
 * toggle. Each switch writes its state under its toggle identifier in the ".promotion" shared
 * preferences and keeps acceptEnabled current. The action button stores acceptEnabled as the
 * opt-in and 18 as the CCPA age, closes the popup and reports acceptEnabled to the static
 * resultCallback. For Unity launches, the lifecycle flags decide in onDestroy whether the popup
 * relaunches itself once after the app went to the background.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

import java.util.ArrayList;

public class PopUpActivity extends Activity
{
    /**
     * The value saved as the opt-in and reported to the callback. With no toggles it stays true
     * from the constructor; otherwise it is set while the switches are built and recomputed from
     * all of them on every change.
     */
    private boolean acceptEnabled;
    /**
     * True for an instance started by the relaunch in onDestroy, read from the IS_STOPPED extra;
     * such an instance never sets isStopped and so never relaunches.
     */
    private boolean isAlreadyRecreated;
    /**
     * Set only in onRestart, so an instance that came back to the foreground after being stopped
     * is not relaunched when it is destroyed.
     */
    private boolean isResumed;
    private boolean isStopped;
    /**
     * Set by the static background callback that onCreate installs on AppLifecycleTracker.
     */
    private boolean wasInTheBackground;
    private boolean isUnity;
    private LinearLayout togglesMainLayout;
    private AppLifecycleTracker appLifecycleTracker;
    private Button playButton;
    /**
     * Holds every switch built by FetchToggles, in toggle order; the change listener reads the
     * whole list.
     */
    private ArrayList<Switch> switchList = new ArrayList<Switch>();

    /**
     * Set by the caller before launch. It is called with acceptEnabled after the play button
     * finishes the activity, and skipped when null.
     */
    public static BoolResultCallback resultCallback;
    public static final String IS_STOPPED = "com.veldanix.PREVENT_POPUP_BUG";
    public static final String IS_UNITY = "com.veldanix.IS_UNITY";
    /**
     * Static, so later popups and a relaunched instance share it, including the default action
     * text written in onCreate.
     */
    private static PopUpWindowDto popUpSettingsDto;

    public PopUpActivity()
    {
        acceptEnabled = true;
    }

    /**
     * Called once, from setLayoutParams, and needs togglesMainLayout to have been found in
     * onCreate first.
     */
    private void FetchToggles()
    {
        LayoutInflater inflater = getLayoutInflater();

        final SharedPreferences prefs = getSharedPreferences(getPackageName()+ ".promotion", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        for (final ToggleDto toggle : popUpSettingsDto.ToggleDto)
        {
            View view = inflater.inflate(R.layout.popup_toggles_layout, null);
            TextView tv = view.findViewById(R.id.desctiption);
            final Switch sw = view.findViewById(R.id.switch_element);

            switchList.add(sw);

            tv.setText(toggle.Description);
            // When an opt-in was saved earlier, every switch shows that one stored value, whatever
            // its own default.
            if(prefs.contains(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY))
            {
                sw.setChecked(prefs.getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, false));
                this.acceptEnabled = prefs.getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, false);
            }
            else
            {
                // Otherwise each switch starts at its default, and acceptEnabled ends as the last
                // toggle's value: defaults true then false leave it false.
                sw.setChecked(toggle.DefaultValue);
                this.acceptEnabled = toggle.DefaultValue;
            }

            togglesMainLayout.addView(view);

            // The shown state is written at once, so the preferences hold each toggle's value even
            // if the play button is never pressed.
            editor.putBoolean(toggle.ToggleIdentifier, sw.isChecked());
            editor.commit();

            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Any change recomputes acceptEnabled over the whole switchList through
                    // Utils.isAllTrue, instead of taking the changed switch alone.
                    acceptEnabled = Utils.isAllTrue(switchList);
                    editor.putBoolean(toggle.ToggleIdentifier, isChecked);
                    editor.commit();
                }
            });
        }
    }

    /**
     * Never returns null and returns "" when there are no links. Two links give <a
     * href="L1">H1</a>&nbsp;x4<a href="L2">H2</a>&nbsp;x4. Headers and links are inserted
     * unescaped.
     */
    private String SetUpLinks()
    {
        String html = new String();

        if (popUpSettingsDto.ClickableLinks == null)
        {
            return html;
        }

        for (ClickableLinkDto link : popUpSettingsDto.ClickableLinks)
        {
            html += String.format("<a href=\"%s\">%s</a>", link.Link, link.Header);
            html += "&nbsp;&nbsp;&nbsp;&nbsp;";

        }

        return html;
    }

    private void setLayoutParams()
    {
        RelativeLayout content = findViewById(R.id.content_view);

        // The cast holds only while the content view sits in a FrameLayout; any other parent
        // throws ClassCastException here.
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // The card takes 85% of each screen side, truncated to int: a 1080 by 1920 display gives
        // 918 by 1632.
        contentParams.width = (int) (width * 0.85);
        contentParams.height = (int) (height * 0.85);
        contentParams.gravity = Gravity.CENTER;

        content.setLayoutParams(contentParams);

        // Toggle rows are built only after the card is sized.
        FetchToggles();
    }

    /**
     * Handles the rights button and the play button by view id; any other id does nothing.
     */
    public void OnClick(View view)
    {
        if (view.getId() == R.id.my_rights)
        {
            // The rights button hides itself and reveals the description text in its place.
            findViewById(R.id.my_rights).setVisibility(View.INVISIBLE);
            findViewById(R.id.my_rights_description_view).setVisibility(View.VISIBLE);
        }
        else if (view.getId() == R.id.play_button)
        {
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, acceptEnabled);
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_CCPA_AGE, 18);
            // finish comes before the callback, so the callback runs while the activity is already
            // finishing.
            finish();
            overridePendingTransition(0, R.anim.fade_out);
            if(resultCallback != null)
                resultCallback.OnResult(acceptEnabled);
        }
    }

    /**
     * Does nothing, so the back key cannot close the popup and the play button is the way out.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window attributes are set before super.onCreate; on API 28 and above the layout may
        // extend into the display cutout on the short edges.
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        this.getWindow().setAttributes(attrs);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        super.onCreate(savedInstanceState);

        // appInBackground is static, so only the most recently created instance is notified.
        // Unregistered in onDestroy.
        appLifecycleTracker = new AppLifecycleTracker();
        getApplication().registerActivityLifecycleCallbacks(appLifecycleTracker);
        AppLifecycleTracker.appInBackground = new BoolResultCallback()
        {
            @Override
            public void OnResult(boolean result)
            {
                wasInTheBackground = true;
            }
        };

        try
        {
            // If the fetch throws, the error is only logged and the static field keeps the value
            // it already had.
            popUpSettingsDto = GdprHelper.getInstance().getPopUpWindow();
        }
        catch (Exception e)
        {
            Log.e(getClass().getSimpleName() , e.getMessage());
        }

        Intent intent = getIntent();
        // Missing extras read as false, so a normal launch is neither a relaunch nor a Unity
        // launch.
        isAlreadyRecreated = intent.getBooleanExtra(IS_STOPPED, false);
        isUnity  = intent.getBooleanExtra(IS_UNITY, false);

        setContentView(R.layout.pop_up_window);

        // API levels above N (24) get the popup drawable, and N or below get popup_beforeapi23.
        Drawable background = android.os.Build.VERSION.SDK_INT  > android.os.Build.VERSION_CODES.N
                ? ContextCompat.getDrawable(getApplicationContext(), R.drawable.popup)
                : ContextCompat.getDrawable(getApplicationContext(), R.drawable.popup_beforeapi23);

        findViewById(R.id.content_view).setBackground(background);

        togglesMainLayout = findViewById(R.id.toggles_layout);

        ((TextView)findViewById(R.id.my_rights_description)).setText(popUpSettingsDto.Description);
        ((TextView)findViewById(R.id.title)).setText(popUpSettingsDto.Header);

        String links = SetUpLinks();

        if (links != null)
        {
            ((TextView)findViewById(R.id.gdpr_links)).setText(HtmlCompat.fromHtml(links, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }

        ((TextView)findViewById(R.id.gdpr_links)).setMovementMethod(LinkMovementMethod.getInstance());

        playButton = findViewById(R.id.play_button);

        // The default is written into the shared static settings, so later instances see it as if
        // it had been configured.
        if(popUpSettingsDto.ActionText == null)
        {
            popUpSettingsDto.ActionText = "I ACCEPT";
        }
        // The action text is parsed as HTML, so tags in it are rendered rather than shown.
        playButton.setText(HtmlCompat.fromHtml(popUpSettingsDto.ActionText, HtmlCompat.FROM_HTML_MODE_COMPACT));

        setLayoutParams();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(appLifecycleTracker);
        // A relaunch is considered only for a Unity launch that went to the background, was never
        // restarted and is not itself a relaunch.
        if(!isResumed && !isAlreadyRecreated && wasInTheBackground && isUnity)
        {
            Intent intent = getIntent();

            // wasInTheBackground is always true here, so the relaunch is marked with IS_STOPPED and
            // never relaunches itself again.
            if(!wasInTheBackground) {
                isAlreadyRecreated = false;
                wasInTheBackground = false;
            } else {
                isAlreadyRecreated = true;
                intent.putExtra(IS_STOPPED, true);
                intent.putExtra(IS_UNITY, isUnity);
            }
            finish();
            // isStopped is true only if onStop ran after the last resume, so a popup destroyed
            // while still in the foreground is not started again.
            if(isStopped)
                startActivity(intent);
        }
        isResumed = false;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Every resume path clears isStopped, so onDestroy counts only a stop that no resume
        // followed.
        isStopped = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        isStopped = false;
        isResumed = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isStopped = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Relaunched instances skip this, so their isStopped stays false and onDestroy never
        // starts another copy.
        if(!isAlreadyRecreated)
            isStopped = true;

    }
}
