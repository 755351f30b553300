/*
 * Shows an age question as HTML text with clickable links, in a panel centered on the screen.
 * Choosing the over-16 button closes this screen and opens GdprActivity to continue consent.
 * Choosing the under-15 button stores a false opt-in under the promotion preferences file and
 * reports false through the static callback. Back presses are ignored, so one of the two buttons
 * must be chosen.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldanix.promotion.Unity3d.BoolResultCallback;
import com.veldanix.rider.R;

public class GdprAgeCheckActivity extends Activity {
	/**
	 * Static, so the caller sets it before launching this activity; here it is only invoked on the
	 * under-15 path.
	 */
	public static BoolResultCallback resultCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdpr_age_check);

		((TextView)findViewById(R.id.are_you_16_yo)).setText(Html.fromHtml(getResources().getString(R.string.gdpr_are_you_16_yo)));
		((TextView)findViewById(R.id.are_you_16_yo)).setMovementMethod(LinkMovementMethod.getInstance());

		setLayoutParams();
	}

	private void setLayoutParams() {
		RelativeLayout contentView = findViewById(R.id.content_view);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Example: a 1080x1920 display gives a 918x1632 panel, since the casts truncate toward
		// zero.
		layoutParams.width = (int)(screenWidth * 0.85);
		layoutParams.height = (int)(screenHeight * 0.85);
		layoutParams.gravity = Gravity.CENTER;
		contentView.setLayoutParams(layoutParams);
	}

	/**
	 * Dispatches on the clicked view's id; any other id does nothing.
	 */
	public void OnClick(View v)
	{
		if(v.getId() == R.id.over16) {
			finish();
			// Called right after finish so this screen fades out without an enter animation.
			overridePendingTransition(0, R.anim.fade_out);
			startActivity(new Intent(this, GdprActivity.class));
			overridePendingTransition(R.anim.fade_in, 0);
		}
		else if(v.getId() == R.id.under15) {
			savePlayerPreference(false);
			finish();
			overridePendingTransition(0, R.anim.fade_out);
			// Null check lets the activity be used without a registered callback.
			if(resultCallback != null)
				resultCallback.OnResult(false);
		}
	}

	private void savePlayerPreference(boolean agreedTermOfUse)
	{
		// The file name is the package name plus ".promotion"; apply writes in the background
		// without blocking the UI.
		SharedPreferences preferences = getSharedPreferences(getPackageName() + ".promotion", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, agreedTermOfUse);
		editor.apply();
	}

	/**
	 * Left empty so the back key cannot dismiss the question without an answer.
	 */
	@Override
	public void onBackPressed() {}
}
