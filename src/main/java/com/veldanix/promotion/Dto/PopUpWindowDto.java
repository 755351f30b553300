package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * The consent policy that PopUpActivity shows, as the policy JSON spells it.
 */
public class PopUpWindowDto
{
    public String Header;
    public String Description;
    public String ActionText;
    public boolean IsFirstPopUpAvailable;
    public List<ClickableLinkDto> ClickableLinks;
    public List<ToggleDto> ToggleDto;
}
