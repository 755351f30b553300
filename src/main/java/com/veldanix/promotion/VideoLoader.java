/*
 * Checks whether a video URL can be played by preparing it asynchronously in a MediaPlayer, with a
 * timeout posted to the main looper. Preparation, error and timeout all go through finish, which
 * lets only the first of them through, cancels the timeout and releases the player, so the
 * listener hears exactly one outcome. setListener must be called before start, since every outcome
 * calls the listener without a null check.
 */
package com.veldanix.promotion;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Prepares a video with MediaPlayer to learn whether it can be played, and reports exactly one
 * outcome to the listener on the UI thread: prepared, the player's error, or timed out.
 */
public class VideoLoader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "VideoLoader";

    public interface Listener
    {
        void onVideoPrepared(VideoLoader videoLoader);

        void onVideoError(VideoLoader videoLoader, int code);

        void onVideoTimedOut(VideoLoader videoLoader);
    }

    private final long timeoutMs;
    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaPlayer mediaPlayer;
    private boolean finished;

    private final Runnable timeout = new Runnable()
    {
        @Override
        public void run()
        {
            if (finish())
            {
                listener.onVideoTimedOut(VideoLoader.this);
            }
        }
    };

    public VideoLoader(long timeoutMs, String url)
    {
        this.timeoutMs = timeoutMs;
        this.url = url;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Posted before preparing, so a source that neither prepares nor fails still ends in
        // onVideoTimedOut.
        handler.postDelayed(timeout, timeoutMs);
        try
        {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot prepare " + url + ": " + e.getMessage());
            // A synchronous failure of setDataSource or prepareAsync is reported like a player
            // error, with MEDIA_ERROR_UNKNOWN as the code.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (finish())
        {
            listener.onVideoPrepared(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (finish())
        {
            listener.onVideoError(this, what);
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call an
        // OnCompletionListener.
        return true;
    }

    /**
     * @return true for the first outcome only; the player is released then.
     */
    private boolean finish()
    {
        if (finished)
        {
            return false;
        }
        finished = true;
        handler.removeCallbacks(timeout);
        mediaPlayer.release();
        return true;
    }
}
