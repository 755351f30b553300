package com.veldanix.promotion;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Parses the campaign JSON: {"apps": [{"packageName": ..., "displayLimit": ..., "imageUrl": ...,
 * "videoUrl": ..., "videoWidth": ..., "videoHeight": ..., "headerImageUrl": ...,
 * "logoImageUrl": ..., "playImageUrl": ...}, ...]}.
 */
public class CampaignParser
{
    private final String text;

    public CampaignParser(String text)
    {
        this.text = text;
    }

    /**
     * @return the campaign, or null when the text is not a campaign
     */
    public Campaign parse()
    {
        return parse(Campaign.class);
    }

    protected <T extends Campaign> T parse(Class<T> type)
    {
        try
        {
            T campaign = new Gson().fromJson(text, type);
            return campaign != null && campaign.getApps() != null ? campaign : null;
        }
        catch (JsonParseException e)
        {
            return null;
        }
    }
}
