package com.veldanix.promotion.Unity3d;

/**
 * Results that showCpOrGdpr reports to the host through IntResultCallback, as GetValue().
 */
public enum PromotionResultEnum
{
    PROMOTION_LOADED(0), PROMOTION_FAILED_UNDEFINED_ERROR(1), __PROMOTION_GDPR_ACCEPTED(2), __PROMOTION_GDPR_REFUSED(3);
    private final int value;
    PromotionResultEnum(int value)
    {
        this.value = value;
    }
    public int GetValue()
    {
        return value;
    }
}
