/*
 * Stand-in for Corona's CoronaRuntimeTaskDispatcher (Corona is the engine that hosts the plug-ins;
 * not rebuilt): send runs a task on the runtime's thread, unless the runtime has exited by then.
 */
package com.ansca.corona;

public class CoronaRuntimeTaskDispatcher
{
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime)
    {
        this.runtime = runtime;
    }

    public void send(CoronaRuntimeTask task)
    {
        runtime.post(task);
    }
}
