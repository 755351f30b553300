/*
 * Stand-in for JNLua's LuaState (not served by a package registry): a value stack over a Lua state
 * of luaj (org.luaj:luaj-jse), with the members that the plug-ins and the Corona stand-in call.
 * Indexes count from 1 at the bottom, or from -1 at the top. Each call of a Java function gets a
 * stack of its own that holds its arguments.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState
{
    private final Globals globals = JsePlatform.standardGlobals();
    private List<LuaValue> stack = new ArrayList<>();

    public Globals getGlobals()
    {
        return globals;
    }

    public LuaValue get(int index)
    {
        return stack.get(index > 0 ? index - 1 : stack.size() + index);
    }

    public void push(LuaValue value)
    {
        stack.add(value);
    }

    public int getTop()
    {
        return stack.size();
    }

    public boolean isString(int index)
    {
        return get(index).isstring();
    }

    public boolean isFunction(int index)
    {
        return get(index).isfunction();
    }

    public String toString(int index)
    {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public void pop(int count)
    {
        for (int i = 0; i < count; i++)
        {
            stack.remove(stack.size() - 1);
        }
    }

    public void pushNil()
    {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean value)
    {
        push(LuaValue.valueOf(value));
    }

    public void pushInteger(int value)
    {
        push(LuaValue.valueOf(value));
    }

    public void pushString(String value)
    {
        push(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
    }

    /**
     * Sets table[key] of the table at index to the value on top, and pops that value.
     */
    public void setField(int index, String key)
    {
        LuaValue table = get(index);
        table.set(key, get(-1));
        pop(1);
    }

    /**
     * Makes a table of the functions under their names, records it as the loaded module
     * moduleName and pushes it.
     */
    public void register(String moduleName, NamedJavaFunction[] functions)
    {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions)
        {
            module.set(function.getName(), toLuaFunction(function));
        }
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    public LuaFunction toLuaFunction(final JavaFunction function)
    {
        return new VarArgFunction()
        {
            @Override
            public Varargs invoke(Varargs args)
            {
                List<LuaValue> callerStack = stack;
                stack = new ArrayList<>();
                try
                {
                    for (int i = 1; i <= args.narg(); i++)
                    {
                        stack.add(args.arg(i));
                    }
                    // A function that returns more values than it pushed gives nil for the rest.
                    int count = function.invoke(LuaState.this);
                    while (stack.size() < count)
                    {
                        stack.add(LuaValue.NIL);
                    }
                    return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
                }
                finally
                {
                    stack = callerStack;
                }
            }
        };
    }
}
