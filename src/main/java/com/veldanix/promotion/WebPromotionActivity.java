/*
 * Shows the static htmlContent in a WebView with JavaScript on and file access off, and tries to
 * turn on DOM storage, database and app cache settings by reflection. The page is read from the
 * static field, which callers set before starting the activity. The close button runs the static
 * onPromotionClosed callback, when set, and then finishes.
 */
package com.veldanix.promotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class WebPromotionActivity extends Activity
{

    /**
     * The page shown when no caller has set content; static, so the last value set stays for later
     * launches.
     */
    public static String htmlContent = "<html><h1>Undefined HTML Content.</h1></html>";
    public static final String EXTRA_HTML_CONTENT = "TAG_EXTRA_HTML_CONTENT";
    public static SimpleCallback onPromotionClosed;
    private static final String TAG = "VeldanixWebActivity";

    /**
     * The callback runs before finish, and a null callback is skipped.
     */
    public void OnCloseButtonClick(View view)
    {
        if(onPromotionClosed != null)
            onPromotionClosed.OnCallback();
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_promotion);

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // All six calls share one try, so the first lookup or call that fails stops the ones after
        // it; the error is only logged and the page still loads.
        try
        {
            Log.d(TAG, "Enabling HTML5-Features");
            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            m1.invoke(webSettings, Boolean.TRUE);

            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
            m2.invoke(webSettings, Boolean.TRUE);

            Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
            m3.invoke(webSettings, "/data/data/" + getPackageName() + "/databases/");

            Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
            // 1024*1024*8 is 8,388,608 bytes, that is 8 MiB.
            m4.invoke(webSettings, 1024*1024*8);

            Method m5 = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
            m5.invoke(webSettings, "/data/data/" + getPackageName() + "/cache/");

            Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
            m6.invoke(webSettings, Boolean.TRUE);

            Log.d(TAG, "Enabled HTML5-Features");
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, "Reflection fail", e);
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, "Reflection fail", e);
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, "Reflection fail", e);
        }


        Log.d(TAG, "HTMLContent char count : " + htmlContent.length());
        // Logs at most the last 501 characters: a 2000-character page gives substring(1499, 2000),
        // and a page of up to 501 characters is logged whole.
        Log.d(TAG, "End : " + htmlContent.substring(Math.max(0, htmlContent.length() - 500 - 1), htmlContent.length()));
        // Base64, so that '#' and '%' in the page are not read as URL syntax. The charset in the
        // MIME type makes non-ASCII content decode as UTF-8.
        webView.loadData(Base64.encodeToString(htmlContent.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    }
}
