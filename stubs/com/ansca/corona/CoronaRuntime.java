/*
 * Stand-in for Corona's CoronaRuntime (Corona is the engine that hosts the plug-ins; not rebuilt):
 * one Lua state, run on the main thread, with a minimal Runtime object (addEventListener,
 * dispatchEvent) and a `require` that resolves "plugin.x" to the class plugin.x.LuaLoader.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class CoronaRuntime
{
    /**
     * Gives Runtime only addEventListener and a dispatchEvent that calls function listeners,
     * unlike Corona, whose Runtime also has removeEventListener and takes table listeners.
     */
    private static final String RUNTIME_LUA =
            "Runtime = { listeners = {} }\n"
            + "function Runtime:addEventListener(name, listener)\n"
            + "  self.listeners[name] = self.listeners[name] or {}\n"
            + "  table.insert(self.listeners[name], listener)\n"
            + "end\n"
            + "function Runtime:dispatchEvent(event)\n"
            + "  for _, listener in ipairs(self.listeners[event.name] or {}) do listener(event) end\n"
            + "end\n";

    private final LuaState luaState = new LuaState();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean exited;

    CoronaRuntime()
    {
        luaState.getGlobals().load(RUNTIME_LUA, "Runtime").call();
        LuaTable searchers = luaState.getGlobals().get("package").get("searchers").checktable();
        searchers.set(searchers.length() + 1, new OneArgFunction()
        {
            @Override
            public LuaValue call(LuaValue name)
            {
                String className = name.tojstring() + ".LuaLoader";
                try
                {
                    JavaFunction loader = (JavaFunction) Class.forName(className).getDeclaredConstructor().newInstance();
                    return luaState.toLuaFunction(loader);
                }
                catch (ClassNotFoundException e)
                {
                    return valueOf("\n\tno class '" + className + "'");
                }
                catch (ReflectiveOperationException e)
                {
                    throw new LuaError(e);
                }
            }
        });
    }

    public LuaState getLuaState()
    {
        return luaState;
    }

    void run(String script, String chunkName)
    {
        luaState.getGlobals().load(script, chunkName).call();
    }

    void post(final CoronaRuntimeTask task)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!exited)
                {
                    task.executeUsing(CoronaRuntime.this);
                }
            }
        });
    }

    void exit()
    {
        exited = true;
    }
}
