/*
 * Stand-in for Corona's CoronaRuntimeTask (Corona is the engine that hosts the plug-ins; not
 * rebuilt): work that a CoronaRuntimeTaskDispatcher runs on the runtime's thread.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask
{
    void executeUsing(CoronaRuntime runtime);
}
