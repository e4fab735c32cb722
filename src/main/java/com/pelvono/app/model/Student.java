/*
 * Holds one student's identity, family, school and address details in package-private fields, so
 * only code in this package can set them. toString is its only method.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Student extends BaseModel {
    int studentId;

    String kbkId;

    String studentFirstName;

    String phoneNumber;

    String studentLastName;

    String motherName;

    String fatherName;

    int age;

    int standard;

    String school;

    String addressLine1;

    String addressLine2;

    int zipCode;


    @Override
    public String toString() {
        return "Student{" +
                "StudentId=" + studentId +
                ", kbkId='" + kbkId + '\'' +
                ", StudentFirstName='" + studentFirstName + '\'' +
                ", PhoneNumber='" + phoneNumber + '\'' +
                ", StudentLastName='" + studentLastName + '\'' +
                ", MotherName='" + motherName + '\'' +
                ", FatherName='" + fatherName + '\'' +
                ", Age='" + age + '\'' +
                ", Standard='" + standard + '\'' +
                ", School='" + school + '\'' +
                ", AddressLine1='" + addressLine1 + '\'' +
                ", AddresLine2='" + addressLine2 + '\'' +
                ", Zipcode='" + zipCode + '\'' +
                '}';
    }
}
