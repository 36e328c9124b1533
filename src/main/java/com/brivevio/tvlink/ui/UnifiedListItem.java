package com.brivevio.tvlink.ui;

//  data object for unified list
@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public final class UnifiedListItem {
    // Public, unchecked fields. Apart from drawableId, each starts at zero, false or null.
    public byte itemType;
    public String displayText;
    public String displayImage;
    public String secondary;

    //  drawable ID.  -1 if no drawable is set.
    public int drawableId = -1;
    public byte colorRef;
    public int refIndex;
    public long refID;
    public String refStr;
    public int width;
    public int height;

    public boolean isFavourite = false;
}
