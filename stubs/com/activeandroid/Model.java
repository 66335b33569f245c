// Stand-in for ActiveAndroid: base class of a stored row; save() inserts or updates it by its Id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    /* Row id, null until the row is inserted or loaded. */
    Long id;

    public Long getId() {
        return id;
    }

    /**
     * Inserts the row when it has no id yet, otherwise updates the row with this id. Returns the id.
     */
    public long save() {
        SQLiteDatabase db = ActiveAndroid.open(getClass());
        String table = ActiveAndroid.tableName(getClass());
        ContentValues values = ActiveAndroid.values(this);
        if (id == null) {
            id = db.insertOrThrow(table, null, values);
        } else {
            db.update(table, values, "Id=?", new String[]{id.toString()});
        }
        return id;
    }
}
