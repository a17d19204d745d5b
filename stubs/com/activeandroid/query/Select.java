// Small stand-in for the ActiveAndroid ORM: starts a SELECT query.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
