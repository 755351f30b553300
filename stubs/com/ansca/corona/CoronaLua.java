/*
 * Stand-in for Corona's CoronaLua (Corona is the engine that hosts the plug-ins; not rebuilt):
 * references to Lua values, events (tables with a name field), and their dispatch to a referenced
 * listener or to the Runtime object's listeners.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.HashMap;
import java.util.Map;

public class CoronaLua
{
    private static final Map<Integer, LuaValue> references = new HashMap<>();
    private static int lastReference = 0;

    public static synchronized int newRef(LuaState luaState, int index)
    {
        references.put(++lastReference, luaState.get(index));
        return lastReference;
    }

    public static synchronized void deleteRef(LuaState luaState, int reference)
    {
        references.remove(reference);
    }

    public static void newEvent(LuaState luaState, String eventName)
    {
        LuaTable event = new LuaTable();
        event.set("name", eventName);
        luaState.push(event);
    }

    /**
     * Calls the referenced listener with the event on top of the stack, pops the event and pushes
     * resultCount results.
     */
    public static void dispatchEvent(LuaState luaState, int reference, int resultCount)
    {
        LuaValue listener;
        synchronized (CoronaLua.class)
        {
            listener = references.get(reference);
        }
        LuaValue event = luaState.get(-1);
        luaState.pop(1);
        pushResults(luaState, listener.invoke(event), resultCount);
    }

    /**
     * Hands the event on top of the stack to Runtime:dispatchEvent, like dispatchEvent.
     */
    public static void dispatchRuntimeEvent(LuaState luaState, int resultCount)
    {
        LuaValue runtime = luaState.getGlobals().get("Runtime");
        LuaValue event = luaState.get(-1);
        luaState.pop(1);
        pushResults(luaState, runtime.invokemethod("dispatchEvent", event), resultCount);
    }

    private static void pushResults(LuaState luaState, Varargs results, int count)
    {
        for (int i = 1; i <= count; i++)
        {
            luaState.push(results.arg(i));
        }
    }
}
