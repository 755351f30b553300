/*
 * A link of the consent policy, filled by Gson from the policy JSON.
 */
package com.veldanix.promotion.Dto;

public class ClickableLinkDto
{
    public String Header;
    public String Link;
}
