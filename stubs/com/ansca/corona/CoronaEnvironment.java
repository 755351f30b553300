/*
 * Stand-in for Corona's CoronaEnvironment (Corona is the engine that hosts the plug-ins; not
 * rebuilt): the running CoronaActivity and the runtime listeners.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment
{
    private static CoronaActivity coronaActivity;
    private static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

    public static CoronaActivity getCoronaActivity()
    {
        return coronaActivity;
    }

    public static Context getApplicationContext()
    {
        return coronaActivity == null ? null : coronaActivity.getApplicationContext();
    }

    public static synchronized void addRuntimeListener(CoronaRuntimeListener listener)
    {
        listeners.add(listener);
    }

    static void setCoronaActivity(CoronaActivity activity)
    {
        coronaActivity = activity;
    }

    /**
     * A copy, so that a listener added while the others are told stays out of that round.
     */
    static synchronized List<CoronaRuntimeListener> getRuntimeListeners()
    {
        return new ArrayList<>(listeners);
    }

    static synchronized void removeRuntimeListeners()
    {
        listeners.clear();
    }
}
