/*
 * Data holder for one feedback entry; feedbackId is the auto-incremented primary key, which
 * Feedback_Adapter writes back after insert.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Feedback extends BaseModel {
    public int feedbackId;
    public String name;
    public String emailId;
    public String comments;

    @Override
    public String toString() {
        return "FeedbackTable{" +
                "feedbackID=" + feedbackId +
                ", name='" + name + '\'' +
                ", emailID='" + emailId + '\'' +
                ", comments='" + comments + '\'' +
                '}';
    }
}
