/*
 * Declares one static query property per column of the Student table and maps a column name back
 * to its property. The properties feed query building, for example the primary-key condition on
 * studentId in Student_Adapter. getProperty quotes the name first, so callers may pass it bare or
 * already wrapped in backticks.
 */
package com.pelvono.app.model;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class Student_Table {
    /**
     * The integer primary key that getPrimaryConditionClause compares against, and the column that
     * exists() counts on.
     */
    public static final IntProperty studentId = new IntProperty(Student.class, "studentId");

    public static final Property<String> phoneNumber = new Property<>(Student.class, "phoneNumber");

    public static final Property<String> studentFirstName = new Property<>(Student.class, "studentFirstName");

    public static final Property<String> studentLastName = new Property<>(Student.class, "studentLastName");

    public static final Property<String> motherName = new Property<>(Student.class, "motherName");

    public static final Property<String> fatherName = new Property<>(Student.class, "fatherName");

    public static final Property<String> kbkId = new Property<>(Student.class, "kbkId");

    /**
     * age, standard and zipCode use IntProperty to match their INTEGER columns, while the other
     * properties are typed as String for TEXT columns.
     */
    public static final IntProperty age = new IntProperty(Student.class, "age");

    public static final IntProperty standard = new IntProperty(Student.class, "standard");

    public static final Property<String> school = new Property<>(Student.class, "school");

    public static final Property<String> addressLine1 = new Property<>(Student.class, "addressLine1");

    public static final Property<String> addressLine2 = new Property<>(Student.class, "addressLine2");

    public static final IntProperty zipCode = new IntProperty(Student.class, "zipCode");

    public static BaseProperty getProperty(String columnName) {
        // Quoting here lets "age" and "`age`" both reach the same case, because every case label
        // is the backtick-quoted form.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`studentId`":
                return studentId;
            case "`phoneNumber`":
                return phoneNumber;
            case "`studentFirstName`":
                return studentFirstName;
            case "`studentLastName`":
                return studentLastName;
            case "`motherName`":
                return motherName;
            case "`fatherName`":
                return fatherName;
            case "`kbkId`":
                return kbkId;
            case "`age`":
                return age;
            case "`standard`":
                return standard;
            case "`school`":
                return school;
            case "`addressLine1`":
                return addressLine1;
            case "`addressLine2`":
                return addressLine2;
            case "`zipCode`":
                return zipCode;
            // Any name that matches none of the thirteen columns, including one from another
            // table, ends in an IllegalArgumentException instead of a null property.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct "
                        + "table's column");
        }
    }
}
