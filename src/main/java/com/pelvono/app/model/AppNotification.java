/*
 * Plain data holder for one notification row, whose public fields are written and read through
 * AppNotification_Adapter; appNotificationId is the table's primary key and the date is stored as
 * an INTEGER column.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

public class AppNotification extends BaseModel {

    public int appNotificationId;

    public Date appNotificationDate;

    public String appNotificationTitle;

    public String appNotificationDescription;

    public String appNotificationImageUrl;

    public String appNotificationThumbImageUrl;

    /**
     * Prints every field for logging, wrapping all values except the id in single quotes.
     */
    @Override
    public String toString() {
        return "AppNotification{" +
                "appNotificationId=" + appNotificationId +
                ", appNotificationDate='" + appNotificationDate + '\'' +
                ", appNotificationTitle='" + appNotificationTitle + '\'' +
                ", appNotificationDescription='" + appNotificationDescription + '\'' +
                ", appNotificationImageUrl='" + appNotificationImageUrl + '\'' +
                ", appNotificationThumbImageUrl='" + appNotificationThumbImageUrl + '\'' +
                '}';
    }
}
