package com.veldanix.promotion;

import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * Holds the host's callback for the closing of the promotion screen shown by PromotionManager.
 */
public class CallbackHandler
{
    private static CallbackHandler instance = null;
    public SimpleCallback onPromoClosed;

    public static CallbackHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CallbackHandler();
        }
        return instance;
    }
}
