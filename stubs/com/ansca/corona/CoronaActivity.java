/*
 * Stand-in for Corona's CoronaActivity (Corona is the engine that hosts the plug-ins; not
 * rebuilt): an Activity whose content is the overlay view, that runs the Lua file named by
 * EXTRA_MAIN_LUA (main.lua by default) in a CoronaRuntime and tells the runtime listeners its
 * lifecycle: onLoaded before main.lua, onStarted after it, onSuspended and onResumed with pause
 * and resume, onExiting when destroyed.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class CoronaActivity extends Activity
{
    public static final String EXTRA_MAIN_LUA = "com.ansca.corona.MAIN_LUA";

    private FrameLayout overlayView;
    private CoronaRuntime runtime;
    private boolean suspended;

    public FrameLayout getOverlayView()
    {
        return overlayView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overlayView = new FrameLayout(this);
        setContentView(overlayView);
        CoronaEnvironment.setCoronaActivity(this);
        runtime = new CoronaRuntime();
        tellListeners(listener -> listener.onLoaded(runtime));
        String mainLua = getIntent().getStringExtra(EXTRA_MAIN_LUA);
        try
        {
            runtime.run(new String(Files.readAllBytes(Paths.get(mainLua == null ? "main.lua" : mainLua)), StandardCharsets.UTF_8), "main.lua");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read " + mainLua, e);
        }
        tellListeners(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        suspended = true;
        tellListeners(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (suspended)
        {
            suspended = false;
            tellListeners(listener -> listener.onResumed(runtime));
        }
    }

    @Override
    protected void onDestroy()
    {
        tellListeners(listener -> listener.onExiting(runtime));
        runtime.exit();
        CoronaEnvironment.removeRuntimeListeners();
        CoronaEnvironment.setCoronaActivity(null);
        super.onDestroy();
    }

    private void tellListeners(Consumer<CoronaRuntimeListener> event)
    {
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners())
        {
            event.accept(listener);
        }
    }
}
