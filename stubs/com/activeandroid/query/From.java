// Stand-in for ActiveAndroid: a SELECT * or DELETE on one model's table, with an optional WHERE
// (values bound as parameters) and ORDER BY.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean select;
    private String where;
    private Object[] whereArgs = new Object[0];
    private String orderBy;

    From(Class<? extends Model> type, boolean select) {
        this.type = type;
        this.select = select;
    }

    public From where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        return (select ? "SELECT * FROM \"" : "DELETE FROM \"") + ActiveAndroid.tableName(type) + "\""
                + (where == null ? "" : " WHERE " + where) + (orderBy == null ? "" : " ORDER BY " + orderBy);
    }

    public Object[] getArguments() {
        return whereArgs;
    }

    /** The matching rows for a select; a delete removes them and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.open(type);
        Object[] args = ActiveAndroid.sqlValues(whereArgs);
        List<T> result = new ArrayList<>();
        if (!select) {
            db.execSQL(toSql(), args);
            return result;
        }
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i] == null ? null : args[i].toString();
        }
        try (Cursor cursor = db.rawQuery(toSql(), strings)) {
            while (cursor.moveToNext()) {
                result.add((T) ActiveAndroid.load(type, cursor));
            }
        }
        return result;
    }

    /** The first matching row, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
