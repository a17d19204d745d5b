// Small stand-in for the ActiveAndroid ORM: opens the database and creates the model tables.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class ActiveAndroid {

    public static void initialize(final Configuration conf, boolean loggingEnabled) {
        Cache.helper = new SQLiteOpenHelper(conf.context, conf.name, null, conf.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // On a version change this stub drops every model table and lets initialize
                // recreate them empty, whereas ActiveAndroid keeps the tables and runs migration
                // scripts from the app's assets.
                for (Class<? extends Model> m : conf.models) {
                    db.execSQL("DROP TABLE IF EXISTS " + Cache.table(m));
                }
            }
        };
        SQLiteDatabase db = Cache.helper.getWritableDatabase();
        for (Class<? extends Model> m : conf.models) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + Cache.table(m)
                    + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : Cache.columns(m)) {
                Column c = f.getAnnotation(Column.class);
                sql.append(", ").append(c.name()).append(' ').append(Cache.sqlType(f.getType()));
                if (c.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(c.onUniqueConflict());
                }
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.helper.getWritableDatabase();
    }

    public static void dispose() {
        Cache.helper.close();
        Cache.helper = null;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
