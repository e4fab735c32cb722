/*
 * Data holder for the contact-details row, with contactId as its primary key; DataLoader fills and
 * saves it, and ContactUs_Adapter maps its fields to the table.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class ContactUs extends BaseModel {

    public int contactId;
    public String mobile;
    public String landline;
    public String email;
    public String websiteURL;

    @Override
    public String toString() {
        return "ContactUs{" +
                "contactId=" + contactId +
                ", Mobile='" + mobile + '\'' +
                ", Landline='" + landline + '\'' +
                ", email='" + email + '\'' +
                ", websiteURL='" + websiteURL + '\'' +
                '}';
    }

}
