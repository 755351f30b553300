/*
 * Downloads a campaign text file and parses it into a Campaign on a single background worker
 * thread. Once parsed, the campaign is synchronized with stored preferences through the weakly
 * held activity, so the loader itself does not keep that activity alive. The result goes to the
 * Listener on that worker thread, not the UI thread.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CampaignLoader
{
	public interface Listener
	{
		void onCampaignLoaded(final Campaign campaign);
		/**
		 * Despite the parameter name, load passes 1 when the download fails and 2 when parsing
		 * fails, not an HTTP status.
		 */
		void onCampaignFailedToLoad(int httpCode);
	}

	WeakReference<Activity> activity;
	String url;
	Listener listener;
	ExecutorService executorService;

	public CampaignLoader(Activity activity, String url, Listener listener)
	{
		this.activity = new WeakReference<>(activity);
		this.url = url;
		this.listener = listener;
		// With one thread, repeated load calls run one at a time in submission order.
		executorService = Executors.newFixedThreadPool(1);
	}

	public void load()
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// A null result means the download threw, which is reported as code 1.
				String text = downloadText(url);
				if(text != null)
				{
					// A null from parse means the text was unusable, which is reported as code 2.
					Campaign campaign = new CampaignParser(text).parse();
					if(campaign != null)
					{
						// Runs before the listener is called, so the listener receives the
						// campaign after synchronization.
						campaign.synchronizeWithPreferences(activity.get());
						listener.onCampaignLoaded(campaign);
					}
					else
						listener.onCampaignFailedToLoad(2);
				}
				else
					listener.onCampaignFailedToLoad(1);
			}
		});
	}

	// Lines are concatenated without separators; returns null on any error
	private String downloadText(String urlString)
	{
		try
		{
			StringBuilder builder = new StringBuilder();
			InputStream in = new URL(urlString).openStream();
			// Closed even when a read fails partway.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
			}
			// For example, a body of "a\nb" comes back as "ab".
			return builder.toString();
		}
		catch(IOException e)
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
}
