// Stand-in for ActiveAndroid: starts a SELECT * query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
