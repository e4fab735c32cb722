package com.pelvono.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps Student to the `Student` table. Three orders must stay in step: the column lists in the
 * insert, compiled and creation queries, the bind indexes, and the Student_Table properties.
 */
public final class Student_Adapter extends ModelAdapter<Student> {

    /**
     * Creates an instance of adapter for {@link Student}
     *
     * @param databaseHolder The holder of the databases
     */
    public Student_Adapter(DatabaseHolder databaseHolder) {
    }

    /**
     * Builds the condition that matches the given model's row by its primary key.
     *
     * @param model The model whose primary key decides the query conditions
     * @return The condition group on the primary key
     */
    @Override
    public final ConditionGroup getPrimaryConditionClause(Student model) {
        ConditionGroup clause = ConditionGroup.clause();
        // A row is matched on studentId alone, so every lookup, update and delete through this
        // clause uses only that field.
        clause.and(Student_Table.studentId.eq(model.studentId));
        return clause;
    }

    /**
     * @return The table name for this adapter.
     */
    @Override
    public final String getTableName() {
        // Backtick-quoted to match the quoting used in every query string and ContentValues key
        // below.
        return "`Student`";
    }

    /**
     * @return The property as is named in the class.
     */
    @Override
    public final BaseProperty getProperty(String columnName) {
        return Student_Table.getProperty(columnName);
    }

    /**
     * Updates an autoincrement field on a model.
     */
    @Override
    public final void updateAutoIncrement(Student model, Number id) {
        // The new row id arrives as a Number and is narrowed with intValue(), so the field holds
        // an int.
        model.studentId = id.intValue();
    }

    /**
     * Returns a {@link Number} for the autoincrementing end value to provide a cache ID.
     *
     * @return The number that represents the value for the id after insertion.
     */
    @Override
    public final Number getAutoIncrementingId(Student model) {
        return model.studentId;
    }

    /**
     * @return The name of the autoincrementing primary key column.
     */
    @Override
    public final String getAutoIncrementingColumnName() {
        return "studentId";
    }

    /**
     * Inserts the values of this object into the passed in ContentValues. Note that
     * the ContentValues are passed in and not returned.
     *
     * @param values The content values used for inserting into the DB via an {@link SQLiteStatement}.
     *               Passed in so we can reuse the object.
     * @param model  The model to insert.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, Student model) {
        // Each String column gets an explicit SQL NULL when the field is null, so a reused
        // ContentValues never keeps a value from an earlier model.
        if (model.phoneNumber != null) {
            values.put("`phoneNumber`", model.phoneNumber);
        } else {
            values.putNull("`phoneNumber`");
        }

        if (model.studentFirstName != null) {
            values.put("`studentFirstName`", model.studentFirstName);
        } else {
            values.putNull("`studentFirstName`");
        }

        if (model.studentLastName != null) {
            values.put("`studentLastName`", model.studentLastName);
        } else {
            values.putNull("`studentLastName`");
        }

        if (model.motherName != null) {
            values.put("`motherName`", model.motherName);
        } else {
            values.putNull("`motherName`");
        }

        if (model.fatherName != null) {
            values.put("`fatherName`", model.fatherName);
        } else {
            values.putNull("`fatherName`");
        }

        if (model.kbkId != null) {
            values.put("`kbkId`", model.kbkId);
        } else {
            values.putNull("`kbkId`");
        }

        // age, standard and zipCode are ints and can't be null, so they are always written; an
        // unset field is stored as 0.
        values.put("`age`", model.age);

        values.put("`standard`", model.standard);

        if (model.school != null) {
            values.put("`school`", model.school);
        } else {
            values.putNull("`school`");
        }

        if (model.addressLine1 != null) {
            values.put("`addressLine1`", model.addressLine1);
        } else {
            values.putNull("`addressLine1`");
        }

        if (model.addressLine2 != null) {
            values.put("`addressLine2`", model.addressLine2);
        } else {
            values.putNull("`addressLine2`");
        }

        values.put("`zipCode`", model.zipCode);
    }

    /**
     * Binds the values of this object to the contentvalues, including
     * the primary key.
     *
     * @param values The content values used for inserting into the DB via an {@link SQLiteStatement}.
     *               Passed in so we can reuse the object.
     * @param model  The model to insert
     */
    @Override
    public final void bindToContentValues(ContentValues values, Student model) {
        // studentId goes in only here; bindToInsertValues leaves it out so an insert can let
        // SQLite assign the key.
        values.put("`studentId`", model.studentId);
        bindToInsertValues(values, model);
    }

    /**
     * Binds the model's non-key columns to the insert statement.
     *
     * @param statement The statement to insert
     * @param model     The model to insert
     * @param start     The index to start at
     */
    @Override
    public final void bindToInsertStatement(SQLiteStatement statement, Student model, int start) {
        // The offsets start+1 to start+12 must follow the column order of getInsertStatementQuery.
        // With start 0 they fill slots 1 to 12 there; with start 1 they fill slots 2 to 13 of
        // getCompiledStatementQuery.
        if (model.phoneNumber != null) {
            statement.bindString(start + 1, model.phoneNumber);
        } else {
            statement.bindNull(start + 1);
        }

        if (model.studentFirstName != null) {
            statement.bindString(start + 2, model.studentFirstName);
        } else {
            statement.bindNull(start + 2);
        }

        if (model.studentLastName != null) {
            statement.bindString(start + 3, model.studentLastName);
        } else {
            statement.bindNull(start + 3);
        }

        if (model.motherName != null) {
            statement.bindString(start + 4, model.motherName);
        } else {
            statement.bindNull(start + 4);
        }

        if (model.fatherName != null) {
            statement.bindString(start + 5, model.fatherName);
        } else {
            statement.bindNull(start + 5);
        }

        if (model.kbkId != null) {
            statement.bindString(start + 6, model.kbkId);
        } else {
            statement.bindNull(start + 6);
        }

        // The ints are bound with bindLong, which widens them; an unset field binds 0.
        statement.bindLong(start + 7, model.age);

        statement.bindLong(start + 8, model.standard);

        if (model.school != null) {
            statement.bindString(start + 9, model.school);
        } else {
            statement.bindNull(start + 9);
        }

        if (model.addressLine1 != null) {
            statement.bindString(start + 10, model.addressLine1);
        } else {
            statement.bindNull(start + 10);
        }

        if (model.addressLine2 != null) {
            statement.bindString(start + 11, model.addressLine2);
        } else {
            statement.bindNull(start + 11);
        }

        statement.bindLong(start + 12, model.zipCode);
    }

    /**
     * Binds the model to the compiled statement, primary key first.
     *
     * @param statement The statement
     * @param model     The model to bind
     */
    @Override
    public final void bindToStatement(SQLiteStatement statement, Student model) {
        // Slot 1 is studentId, matching the first column of getCompiledStatementQuery. Passing
        // start 1 shifts the other columns to slots 2 to 13.
        statement.bindLong(1, model.studentId);
        bindToInsertStatement(statement, model, 1);
    }

    /**
     * Loads the data from this {@link Cursor} into the model.
     *
     * @param cursor    The cursor for this table.
     * @param model     The model to fill
     */
    @Override
    public final void loadFromCursor(Cursor cursor, Student model) {
        // Column names are looked up unquoted. A column missing from the cursor (index -1) and a
        // SQL NULL are treated alike: ints become 0 and Strings become null.
        int index_StudentId = cursor.getColumnIndex("studentId");
        if (index_StudentId != -1 && !cursor.isNull(index_StudentId)) {
            model.studentId = cursor.getInt(index_StudentId);
        } else {
            model.studentId = 0;
        }

        int index_PhoneNumber = cursor.getColumnIndex("phoneNumber");
        if (index_PhoneNumber != -1 && !cursor.isNull(index_PhoneNumber)) {
            model.phoneNumber = cursor.getString(index_PhoneNumber);
        } else {
            model.phoneNumber = null;
        }

        int index_StudentFirstName = cursor.getColumnIndex("studentFirstName");
        if (index_StudentFirstName != -1 && !cursor.isNull(index_StudentFirstName)) {
            model.studentFirstName = cursor.getString(index_StudentFirstName);
        } else {
            model.studentFirstName = null;
        }

        int index_StudentLastName = cursor.getColumnIndex("studentLastName");
        if (index_StudentLastName != -1 && !cursor.isNull(index_StudentLastName)) {
            model.studentLastName = cursor.getString(index_StudentLastName);
        } else {
            model.studentLastName = null;
        }

        int index_MotherName = cursor.getColumnIndex("motherName");
        if (index_MotherName != -1 && !cursor.isNull(index_MotherName)) {
            model.motherName = cursor.getString(index_MotherName);
        } else {
            model.motherName = null;
        }

        int index_FatherName = cursor.getColumnIndex("fatherName");
        if (index_FatherName != -1 && !cursor.isNull(index_FatherName)) {
            model.fatherName = cursor.getString(index_FatherName);
        } else {
            model.fatherName = null;
        }

        int index_KbkId = cursor.getColumnIndex("kbkId");
        if (index_KbkId != -1 && !cursor.isNull(index_KbkId)) {
            model.kbkId = cursor.getString(index_KbkId);
        } else {
            model.kbkId = null;
        }

        int index_Age = cursor.getColumnIndex("age");
        if (index_Age != -1 && !cursor.isNull(index_Age)) {
            model.age = cursor.getInt(index_Age);
        } else {
            model.age = 0;
        }

        int index_Standard = cursor.getColumnIndex("standard");
        if (index_Standard != -1 && !cursor.isNull(index_Standard)) {
            model.standard = cursor.getInt(index_Standard);
        } else {
            model.standard = 0;
        }

        int index_School = cursor.getColumnIndex("school");
        if (index_School != -1 && !cursor.isNull(index_School)) {
            model.school = cursor.getString(index_School);
        } else {
            model.school = null;
        }

        int index_AddressLine1 = cursor.getColumnIndex("addressLine1");
        if (index_AddressLine1 != -1 && !cursor.isNull(index_AddressLine1)) {
            model.addressLine1 = cursor.getString(index_AddressLine1);
        } else {
            model.addressLine1 = null;
        }

        int index_AddressLine2 = cursor.getColumnIndex("addressLine2");
        if (index_AddressLine2 != -1 && !cursor.isNull(index_AddressLine2)) {
            model.addressLine2 = cursor.getString(index_AddressLine2);
        } else {
            model.addressLine2 = null;
        }

        int index_ZipCode = cursor.getColumnIndex("zipCode");
        if (index_ZipCode != -1 && !cursor.isNull(index_ZipCode)) {
            model.zipCode = cursor.getInt(index_ZipCode);
        } else {
            model.zipCode = 0;
        }
    }

    /**
     * Verifies the existence of the model's row in the table.
     *
     * @param model     The model to verify
     * @return {@code true} if the model's row exists, {@code false} otherwise.
     */
    @Override
    public final boolean exists(Student model) {
        // A studentId of 0 or less counts as never saved, and false is returned without running
        // the COUNT query. This matches the 0 that loadFromCursor gives for a NULL key.
        return model.studentId > 0 && new Select(Method.count()).from(Student.class).where(getPrimaryConditionClause(model)).count() > 0L;
    }

    /**
     * @return The insert query for all columns except the autoincrementing primary key.
     */
    @Override
    public final String getInsertStatementQuery() {
        // studentId is left out. Because it is declared INTEGER with PRIMARY KEY, it aliases the
        // SQLite rowid and gets a value on insert. That value comes back through
        // updateAutoIncrement.
        return "INSERT INTO `Student`(`phoneNumber`,`studentFirstName`,`studentLastName`,`motherName`,`fatherName`,`kbkId`,`age`,`standard`,`school`,`addressLine1`,`addressLine2`,`zipCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * @return The creation query for this adapter's table, including the primary key.
     */
    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS means an existing table is left as it is. Changing the columns here does
        // not alter a table that is already on the device.
        return "CREATE TABLE IF NOT EXISTS `Student`(`studentId` INTEGER,`phoneNumber` TEXT,`studentFirstName` TEXT,`studentLastName` TEXT,`motherName` TEXT,`fatherName` TEXT,`kbkId` TEXT,`age` INTEGER,`standard` INTEGER,`school` TEXT,`addressLine1` TEXT,`addressLine2` TEXT,`zipCode` INTEGER, PRIMARY KEY(`studentId`));";
    }

    /**
     * @return The insert query for all columns, including the primary key.
     */
    @Override
    public final String getCompiledStatementQuery() {
        // This query takes 13 placeholders, one more than getInsertStatementQuery, because
        // studentId is bound first here.
        return "INSERT INTO `Student`(`studentId`,`phoneNumber`,`studentFirstName`,`studentLastName`,`motherName`,`fatherName`,`kbkId`,`age`,`standard`,`school`,`addressLine1`,`addressLine2`,`zipCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * @return a new instance of the model class.
     */
    @Override
    public final Student newInstance() {
        return new Student();
    }

    /**
     * @return The model class this adapter handles.
     */
    @Override
    public final Class<Student> getModelClass() {
        return Student.class;
    }
}
