/*
 * Callback with an int, such as a PromotionResultEnum value.
 */
package com.veldanix.promotion.Unity3d;

public interface IntResultCallback
{
    void OnResult(int result);
}
