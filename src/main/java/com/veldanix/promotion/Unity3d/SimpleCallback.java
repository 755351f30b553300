/*
 * Callback with no arguments, as used for the promotion-closed notice.
 */
package com.veldanix.promotion.Unity3d;

public interface SimpleCallback
{
    void OnCallback();
}
