// Stand-in for ActiveAndroid: one SQLite database; each Model's table is created from its
// @Table/@Column annotations the first time the class is used, and rows map to fields by reflection.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase database;

    private static final Set<Class<?>> created = new HashSet<>();

    private ActiveAndroid() {
    }

    /**
     * The file name here is fixed and no manifest settings are read, unlike ActiveAndroid, which
     * takes the name from the AA_DB_NAME metadata and defaults to Application.db.
     */
    public static synchronized void initialize(Context context) {
        if (database == null) {
            database = context.openOrCreateDatabase("activeandroid.db", Context.MODE_PRIVATE, null);
        }
    }

    /** The database, after creating the table of the given model class if needed. */
    public static synchronized SQLiteDatabase open(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        // Tables are created lazily here, once per model class on its first open, unlike
        // ActiveAndroid, which creates the tables of all models when its database is first
        // created.
        if (created.add(type)) {
            String table = tableName(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table
                    + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                sql.append(", \"").append(columnName(f)).append("\" ").append(sqlType(f.getType()));
            }
            database.execSQL(sql.append(")").toString());
            for (Field f : columns(type)) {
                if (f.getAnnotation(Column.class).index()) {
                    database.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + table + "_" + columnName(f)
                            + "\" ON \"" + table + "\" (\"" + columnName(f) + "\")");
                }
            }
        }
        return database;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** The @Column fields of the class and its superclasses below Model. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String columnName(Field f) {
        return f.getAnnotation(Column.class).name();
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == long.class || t == boolean.class || t == short.class || t == byte.class
                || t == Integer.class || t == Long.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /** A value as SQLite stores it: enums by name(), booleans as 1/0. */
    public static Object sqlValue(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value;
    }

    public static Object[] sqlValues(Object[] values) {
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = sqlValue(values[i]);
        }
        return result;
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(model.getClass())) {
                String name = columnName(f);
                Object v = sqlValue(f.get(model));
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(name, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(name, ((Number) v).longValue());
                } else {
                    values.put(name, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** A new model object filled from the cursor's current row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field f : columns(type)) {
                int i = cursor.getColumnIndex(columnName(f));
                if (i < 0) {
                    continue;
                }
                Class<?> t = f.getType();
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) {
                        f.set(model, null);
                    }
                } else if (t == int.class || t == Integer.class) {
                    f.set(model, cursor.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    f.set(model, cursor.getLong(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(model, cursor.getLong(i) != 0);
                } else if (t == float.class || t == Float.class) {
                    f.set(model, cursor.getFloat(i));
                } else if (t == double.class || t == Double.class) {
                    f.set(model, cursor.getDouble(i));
                } else if (t.isEnum()) {
                    f.set(model, Enum.valueOf((Class) t, cursor.getString(i)));
                } else {
                    f.set(model, cursor.getString(i));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
