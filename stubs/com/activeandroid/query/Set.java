// Stand-in for ActiveAndroid: an UPDATE statement; all values are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Set {

    private final Class<? extends Model> type;
    private final String set;
    private final Object[] setArgs;
    private String where;
    private Object[] whereArgs = new Object[0];

    Set(Class<? extends Model> type, String set, Object[] setArgs) {
        this.type = type;
        this.set = set;
        this.setArgs = setArgs;
    }

    public Set where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public String toSql() {
        return "UPDATE \"" + ActiveAndroid.tableName(type) + "\" SET " + set + (where == null ? "" : " WHERE " + where);
    }

    public Object[] getArguments() {
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        return args;
    }

    public void execute() {
        ActiveAndroid.open(type).execSQL(toSql(), ActiveAndroid.sqlValues(getArguments()));
    }
}
