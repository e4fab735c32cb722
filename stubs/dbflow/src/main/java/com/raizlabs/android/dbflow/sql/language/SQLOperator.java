/*
 * Part of the DBFlow replacement: a piece of a WHERE clause that writes its SQL with "?" for each
 * value and adds the values, in order, to the arguments bound to the query.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {

    void appendConditionToQuery(StringBuilder query, List<String> arguments);
}
