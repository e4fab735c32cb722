/*
 * Part of the DBFlow replacement: the type converters and databases that the app's generated
 * holder registers.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.TypeConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DatabaseHolder {

    private final Map<Class<?>, TypeConverter<?, ?>> typeConverters = new HashMap<>();
    final List<DatabaseDefinition> databases = new ArrayList<>();

    protected void putTypeConverter(Class<?> modelClass, TypeConverter<?, ?> converter) {
        typeConverters.put(modelClass, converter);
    }

    protected void putDatabase(DatabaseDefinition database) {
        databases.add(database);
    }

    public TypeConverter<?, ?> getTypeConverterForClass(Class<?> modelClass) {
        return typeConverters.get(modelClass);
    }
}
