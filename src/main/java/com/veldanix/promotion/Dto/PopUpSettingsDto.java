package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * The texts of GdprActivity. ExtraTexts holds the rights texts: item 0 gives the my_rights header
 * and first description, item 1 the second description.
 */
public class PopUpSettingsDto
{
    public PopUpStrings PopUpStrings;

    public static class PopUpStrings
    {
        public String Header;
        public String Description;
        public String ActionText;
        public List<ClickableLinkDto> ClickableLinks;
        public List<ExtraText> ExtraTexts;
    }

    public static class ExtraText
    {
        public String Header;
        public String Text;
    }
}
