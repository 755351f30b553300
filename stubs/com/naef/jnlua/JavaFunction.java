/*
 * Stand-in for JNLua's JavaFunction (not served by a package registry): a Java function that Lua
 * calls. It reads its arguments from the LuaState's stack, pushes its results and returns their
 * count.
 */
package com.naef.jnlua;

public interface JavaFunction
{
    int invoke(LuaState luaState);
}
