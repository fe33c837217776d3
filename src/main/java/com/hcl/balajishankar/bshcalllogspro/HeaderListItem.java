package com.hcl.balajishankar.bshcalllogspro;

/**
 * A section row in the contact lists, such as a first letter or "All contacts".
 */
public class HeaderListItem implements BaseListItem
{
    private String sTitle = "";

    public HeaderListItem(String Title)
    {
        this.sTitle = Title;
    }

    public String getTitle()
    {
        return sTitle;
    }

    @Override
    public boolean isSection()
    {
        return true;
    }
}
