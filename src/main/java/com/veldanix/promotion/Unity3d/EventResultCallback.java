package com.veldanix.promotion.Unity3d;

/**
 * Reports the user's tap on the promoted app in the promotion screen.
 */
public interface EventResultCallback
{
    /**
     * @param packageName the package name of the promoted app that was tapped
     */
    void OnEvent(String packageName);
}
