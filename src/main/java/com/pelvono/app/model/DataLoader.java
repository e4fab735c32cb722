/*
 * Seeds the contact row. It reads the first row if there is one, sets fixed contact details with
 * contactId 1 and saves, so after a successful call the row with id 1 holds these values.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.sql.language.Select;

public class DataLoader {

    public void loadInitialData(){
        // querySingle returns null when the table is empty; that case builds a new model instead
        // of overwriting the one that was read.
        ContactUs  contactUs = new Select().from(ContactUs.class).querySingle();
        if(contactUs==null){
            contactUs = new ContactUs();
            contactUs.email = "info@company.example";
            contactUs.landline = "1800-0000-0000";
            contactUs.mobile = "+910000000000 ";
            contactUs.contactId = 1;
            contactUs.websiteURL = "www.company.example";
            contactUs.save();
        }else {
            contactUs.email = "info@company.example";
            contactUs.landline = "1800-0000-0000";
            contactUs.mobile = "+910000000000 ";
            contactUs.contactId = 1;
            contactUs.websiteURL = "www.company.example";
            contactUs.save();
        }


    }




}
