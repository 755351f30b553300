/*
 * Static helpers shared by the SDK: package lookups, per-URL cache file names, stream copying, and
 * access to the single preferences file that holds the SDK's stored values.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utils
{
    public static String getPackageName(Activity activity)
    {
        return activity.getPackageName();
    }

    public static boolean isAppInstalled(Activity activity, String packageName)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means it was found.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * One file per URL in the cache dir, named after the URL's hash.
     */
    public static File getCacheFile(Context context, String url)
    {
        // The same URL always gives the same name, so a cached download is found again;
        // toHexString prints a negative hash as eight unsigned hex digits.
        return new File(context.getCacheDir(), "promotion_" + Integer.toHexString(url.hashCode()));
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream. Flushing and closing both streams are
        // left to the caller.
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
    }

    /**
     * The "<package>.promotion" preferences, where the SDK keeps all its state.
     */
    static SharedPreferences getPreferences(Context context)
    {
        // For example, package com.example.game gives the file com.example.game.promotion, private
        // to the app.
        return context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);
    }

    public static void savePlayerPreference(Context context, String key, boolean value)
    {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void savePlayerPreference(Context context, String key, int value)
    {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean isAllTrue(List<Switch> switches)
    {
        // An empty list has no unchecked switch, so it yields true.
        for (Switch sw : switches)
        {
            if (!sw.isChecked())
            {
                return false;
            }
        }
        return true;
    }
}
