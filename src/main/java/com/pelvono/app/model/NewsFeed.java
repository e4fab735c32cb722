/*
 * Holds one news feed entry as public fields that NewsFeed_Adapter copies to and from the NewsFeed
 * table, with feedId as the only key that identifies a row.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

public class NewsFeed extends BaseModel {
    public int feedId;
    public String feedTitle;
    public String feedHeading;
    /**
     * The adapter stores this as an INTEGER through DBFlow's DateConverter, and it may be null.
     */
    public Date feedDate;
    public String shortMessage;
    public String detailedDescription;
    public String feedCategory;
    public String imageUrl;
    public String feedLink;
    public String feedLinkName;
    public String notificationImageUrl;

    @Override
    public String toString() {
        return "NewsFeed{" +
                "feedId=" + feedId +
                ", feedTitle='" + feedTitle + '\'' +
                ", feedHeading='" + feedHeading + '\'' +
                ", feedDate='" + feedDate + '\'' +
                ", shortMessage='" + shortMessage + '\'' +
                ", detailedDescription='" + detailedDescription + '\'' +
                ", feedCategory='" + feedCategory + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", feedLink='" + feedLink + '\'' +
                ", feedLinkName='" + feedLinkName + '\'' +
                ", notificationImageUrl='" + notificationImageUrl + '\'' +
                '}';
    }
}
