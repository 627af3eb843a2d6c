/*
 * Holds a prepared title layout and body layout for one section and reports their line counts;
 * each count reads its layout directly, so neither layout may be null.
 */
package com.lorvirix.axon.model.researchstack.model;

import android.text.StaticLayout;

public class ConsentSection
{
    public StaticLayout titleLayout;
    public StaticLayout textLayout;

    public ConsentSection(StaticLayout titleLayout, StaticLayout textLayout)
    {
        this.titleLayout = titleLayout;
        this.textLayout = textLayout;
    }

    public StaticLayout getTextLayout()
    {
        return textLayout;
    }

    public int getTextLineCount()
    {
        return textLayout.getLineCount();
    }

    public StaticLayout getTitleLayout()
    {
        return titleLayout;
    }

    public int getTitleLineCount()
    {
        return titleLayout.getLineCount();
    }

    /**
     * Adds both counts, so a title of 2 lines over a body of 5 lines gives 7.
     */
    public int getTotalSectionLineCount() {
        return getTextLineCount() + getTitleLineCount();
    }
}
