/*
 * Parses the campaign format into a Waterfall, or returns null on bad text.
 */
package com.veldanix.promotion;

public class WaterfallParser extends CampaignParser
{
    public WaterfallParser(String text)
    {
        super(text);
    }

    public Waterfall parseJson()
    {
        return parse(Waterfall.class);
    }
}
