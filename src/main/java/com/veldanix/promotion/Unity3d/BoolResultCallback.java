/*
 * Callback with a boolean; AppLifecycleTracker passes true on going to background.
 */
package com.veldanix.promotion.Unity3d;

public interface BoolResultCallback
{
    void OnResult(boolean result);
}
