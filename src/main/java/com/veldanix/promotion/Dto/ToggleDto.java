package com.veldanix.promotion.Dto;

public class ToggleDto
{
    public String Description;
    public boolean DefaultValue;
    /**
     * The preference key under which the toggle's state is stored.
     */
    public String ToggleIdentifier;
}
