// Stand-in for ActiveAndroid: starts an UPDATE statement on a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {

    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    /** The SET clause, e.g. "a=?,b=?", with its values. */
    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}
