/*
 * Stand-in for Corona's CoronaRuntimeListener (Corona is the engine that hosts the plug-ins; not
 * rebuilt): the runtime's lifecycle, which CoronaActivity reports to the listeners registered with
 * CoronaEnvironment.addRuntimeListener.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener
{
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
