/*
 * Three consent states, each tied to a fixed int code so a state can be passed as an int and
 * rebuilt with FromValue.
 */
package com.veldanix.promotion;

public enum GDPROptInStatus
{
    GDPR_ACCEPTED(0), GDPR_REFUSED(1), GDPR_FIRST_LAUNCH(2);
    private final int value;
    GDPROptInStatus(int value)
    {
        this.value = value;
    }
    public static GDPROptInStatus FromValue(int value)
    {
        switch (value)
        {
            case 0:
                return GDPR_ACCEPTED;
            case 1:
                return GDPR_REFUSED;
            case 2:
                return GDPR_FIRST_LAUNCH;
            default:
                // Any int other than 0, 1 or 2 throws.
                throw new RuntimeException("Wrong value given to " + "FromValue");
        }
    }
    public int GetValue()
    {
        return value;
    }
}
