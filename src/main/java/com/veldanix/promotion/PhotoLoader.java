/*
 * Downloads images into per-URL cache files on a fixed-size thread pool and reports each outcome
 * to a Listener on the activity's UI thread. load queues a task that runs downloadImage, then
 * posts either the cached file's absolute path or a failure. The activity is held weakly, so the
 * loader does not keep it alive. shutdown stops new tasks from being accepted.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader
{
    static final String TAG = PhotoLoader.class.getSimpleName();
    ExecutorService executorService;
    private WeakReference<Activity> activity;
    private Listener listener;
    private String url;

    // PhotoLoader constructor
    public PhotoLoader(Activity activity, int threadCount, Listener listener)
    {
        this.activity = new WeakReference<Activity>(activity);
        this.listener = listener;
        // newFixedThreadPool throws IllegalArgumentException when threadCount is zero or negative;
        // at most threadCount downloads run at once.
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    // download an image
    private boolean downloadImage(final String url)
    {
        try {
            File photoToLoad = Utils.getCacheFile(activity.get(), url);

            // download the image into its cache file
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 30000 ms (30 seconds), which surfaces as an
            // exception and a false result.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Both streams are closed and the connection released, whether the copy succeeds or
            // not. Overwrites any existing cache file for this URL.
            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(photoToLoad))
            {
                Utils.copyStream(inputStream, outputStream);
            }
            finally
            {
                connection.disconnect();
            }
            return true;
        }
        catch (Exception exception)
        {
            // Any failure, from resolving the cache file to the copy itself, yields false instead
            // of propagating.
            Log.e(TAG, "Failed to download " + url);
            exception.printStackTrace();
            return false;
        }
    }

    // load a photo
    void load(final String url)
    {
        executorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on a pool thread; only the listener calls are posted back to the UI thread.
                if (downloadImage(url))
                {
                    final File f = Utils.getCacheFile(activity.get(), url);

                    activity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onPhotoLoaded(url, f.getAbsolutePath());
                        }
                    });
                }
                else
                {
                    activity.get().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Failures always report error code 1, whatever the cause.
                            listener.onPhotoFailedToLoad(url, 1);
                        }
                    });

                }
            }
        });
    }

    public void shutdown()
    {
        // Queued and running downloads still finish; load calls made after this are rejected by
        // submit with RejectedExecutionException.
        executorService.shutdown();
    }

    // PhotoLoader listener
    public interface Listener
    {
        public void onPhotoLoaded(String url, String photoPath);

        public void onPhotoFailedToLoad(String url, int errorCode);
    }
}
