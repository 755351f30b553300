/*
 * Downloads waterfall JSON text from one URL on a single background thread and parses it with
 * WaterfallParser. On success the result is synced with preferences through the weakly held
 * activity, then passed to the listener. Failures reach onWaterfallFailedToLoad with reason 1 when
 * the download returned null and 2 when parsing returned null. Listener methods run on the worker
 * thread, not on the main thread.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WaterfallLoader
{
    public interface Listener
    {
        void onWaterfallLoaded(Waterfall waterfall);
        void onWaterfallFailedToLoad(int reason);
    }

    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    final private static int LOAD_TIME_OUT = 1000;
    /**
     * Weak, so a pending load does not keep the activity alive; get() returns null once it is
     * collected, and that null is passed on unchanged.
     */
    private WeakReference<Activity> activity;

    private Listener listener;
    /**
     * A single thread, so repeated load calls run one after another in the order they were
     * submitted.
     */
    private ExecutorService executorService;
    private String url;
    /**
     * Volatile because the worker thread clears it while callers poll IsLoading from other
     * threads.
     */
    private volatile boolean loadingWaterfall = false;


    public WaterfallLoader(Activity activity, String url, Listener listener)
    {
        this.activity = new WeakReference<Activity>(activity);
        this.url = url;
        this.listener = listener;
        executorService = Executors.newFixedThreadPool(1);
        loadingWaterfall = false;
    }

    /**
     * Returns the body with its line breaks dropped, since readLine strips them and nothing is
     * added between lines: "a\nb" comes back as "ab". Any exception gives null.
     */
    private String DownloadText(String urlStr)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(LOAD_TIME_OUT);
            urlConnection.setReadTimeout(LOAD_TIME_OUT);
            // Closed even when a read fails partway.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("VeldanixNativeSDK", "IOException in DownloadText : " + e.getMessage() + "\n" + Log.getStackTraceString(e));
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("VeldanixNativeSDK", "Error in DownloadText : " + e.getMessage() + "\n" + Log.getStackTraceString(e));
            return null;
        }
    }

    public boolean IsLoading()
    {
        return loadingWaterfall;
    }

    public void load()
    {
        loadingWaterfall = true;
        executorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                String waterfallJson = DownloadText(url);

                Log.d("WaterfallLoader", "LoadWaterfall run: " + url);
                // Cleared right after the download, so IsLoading is already false while parsing
                // and the listener run.
                loadingWaterfall = false;

                if (waterfallJson != null)
                {
                    Waterfall parsedWaterfall = (new WaterfallParser(waterfallJson)).parseJson();
                    if (parsedWaterfall != null)
                    {
                        parsedWaterfall.synchronizeWithPreferences(activity.get());
                        listener.onWaterfallLoaded(parsedWaterfall);
                    } else {
                        listener.onWaterfallFailedToLoad(2);
                    }
                } else {
                    listener.onWaterfallFailedToLoad(1);
                }
            }
        });
    }
}
