package com.veldanix.promotion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * Created by the host with its activity. Loads a cross-promotion through Promotion unless one is
 * already loaded, and shows it.
 */
public class PromotionManager
{
    public interface ResultCallback
    {
        void OnResult(Result result);
    }

    public static final long LOAD_TIME_OUT = 10000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A promotion that finished loading after its caller was answered with a time-out, kept for
     * the next call.
     */
    private Promotion promotion;

    public PromotionManager(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Answers Result.Success once the promotion is shown, Result.Error when loading fails and
     * Result.TimeOut when loading has not finished within LOAD_TIME_OUT. Closing the promotion
     * screen calls CallbackHandler's onPromoClosed; a tap on the promoted app reaches eventCallback.
     */
    public void DownloadIfNecessaryAndDisplayVideo(EventResultCallback eventCallback, final ResultCallback callback)
    {
        PromotionActivity.onPromotionClickedCallback = eventCallback;
        if (promotion != null && promotion.isLoaded())
        {
            display(callback);
            return;
        }
        final boolean[] answered = {false};
        final Runnable timeOut = new Runnable()
        {
            @Override
            public void run()
            {
                answered[0] = true;
                callback.OnResult(new Result.TimeOut());
            }
        };
        Promotion loading = Promotion.load(activity, new Promotion.PromotionLoadCallback()
        {
            @Override
            public void OnPromotionLoaded(boolean isVideo)
            {
                handler.removeCallbacks(timeOut);
                if (!answered[0])
                {
                    answered[0] = true;
                    display(callback);
                }
            }

            @Override
            public void OnPromotionFailedToLoad(PromotionLoadError error)
            {
                handler.removeCallbacks(timeOut);
                promotion = null;
                if (!answered[0])
                {
                    answered[0] = true;
                    callback.OnResult(new Result.Error());
                }
            }
        }, new PromotionActivity.PromotionClosedCallback()
        {
            @Override
            public void OnPromotionClosed()
            {
                SimpleCallback onPromoClosed = CallbackHandler.getInstance().onPromoClosed;
                if (onPromoClosed != null)
                {
                    onPromoClosed.OnCallback();
                }
            }
        });
        if (!answered[0])
        {
            promotion = loading;
            handler.postDelayed(timeOut, LOAD_TIME_OUT);
        }
    }

    private void display(ResultCallback callback)
    {
        Promotion loaded = promotion;
        promotion = null;
        loaded.show();
        callback.OnResult(new Result.Success());
    }
}
