/*
 * Stand-in for JNLua's NamedJavaFunction (not served by a package registry): a JavaFunction with
 * the name under which LuaState.register puts it.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction
{
    String getName();
}
