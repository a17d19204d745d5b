// Small stand-in for the ActiveAndroid ORM: the table, where clauses, order and limit of a query.
package com.activeandroid.query;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private final List<String> args = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = (where == null ? "" : where + " AND ") + "(" + clause + ")";
        for (Object a : args) {
            // Every argument becomes String.valueOf text, so true is sent as "true"; ActiveAndroid
            // turns a Boolean argument into 1 or 0.
            this.args.add(String.valueOf(a));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(String limit) {
        this.limit = limit;
        return this;
    }

    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String[] a = args.toArray(new String[0]);
        if (delete) {
            db.delete(Cache.table(type), where, a);
            return null;
        }
        return Cache.rows(type, db.query(Cache.table(type), null, where, a, null, null, orderBy, limit));
    }

    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> l = execute();
        return l.isEmpty() ? null : l.get(0);
    }
}
