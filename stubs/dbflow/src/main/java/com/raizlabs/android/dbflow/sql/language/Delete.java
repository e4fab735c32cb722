/*
 * Part of the DBFlow replacement: removes every row of a table.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

public class Delete {

    public static void table(Class<?> table) {
        FlowManager.getWritableDatabaseForTable(table).delete(FlowManager.getModelAdapter(table).getTableName(), null, null);
    }
}
