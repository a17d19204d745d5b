// Small stand-in for the ActiveAndroid ORM: the open database and the table/column mapping of models.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class Cache {
    static SQLiteOpenHelper helper;

    public static boolean isInitialized() {
        return helper != null;
    }

    public static String table(Class<?> cls) {
        // A class with no @Table annotation throws NullPointerException here, whereas
        // ActiveAndroid falls back to the class's simple name.
        return cls.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> cls) {
        List<Field> fs = new ArrayList<>();
        for (Class<?> k = cls; k != Model.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fs.add(f);
                }
            }
        }
        return fs;
    }

    static String sqlType(Class<?> t) {
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return t == byte[].class ? "BLOB" : "TEXT";
    }

    static ContentValues values(Model m) throws IllegalAccessException {
        ContentValues v = new ContentValues();
        for (Field f : columns(m.getClass())) {
            String k = f.getAnnotation(Column.class).name();
            Object o = f.get(m);
            if (o == null) {
                v.putNull(k);
            } else if (o instanceof Boolean) {
                v.put(k, (Boolean) o ? 1 : 0);
            } else if (o instanceof Long || o instanceof Integer) {
                v.put(k, ((Number) o).longValue());
            } else if (o instanceof Number) {
                v.put(k, ((Number) o).doubleValue());
            } else if (o instanceof byte[]) {
                v.put(k, (byte[]) o);
            } else {
                v.put(k, o instanceof Enum ? ((Enum<?>) o).name() : o.toString());
            }
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Model> List<T> rows(Class<?> cls, Cursor c) {
        List<T> list = new ArrayList<>();
        List<Field> fs = columns(cls);
        try {
            while (c.moveToNext()) {
                // Each row gives a new model object here, whereas ActiveAndroid reuses an instance
                // it already caches for that table and Id.
                T m = (T) cls.getDeclaredConstructor().newInstance();
                // The key column is always named Id here; ActiveAndroid takes it from @Table's id,
                // which defaults to Id.
                m.mId = c.getLong(c.getColumnIndex("Id"));
                for (Field f : fs) {
                    int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
                    Class<?> t = f.getType();
                    Object o;
                    if (c.isNull(i)) {
                        o = null;
                    } else if (t == long.class || t == Long.class) {
                        o = c.getLong(i);
                    } else if (t == int.class || t == Integer.class) {
                        o = c.getInt(i);
                    } else if (t == boolean.class || t == Boolean.class) {
                        o = c.getInt(i) != 0;
                    } else if (t == double.class || t == Double.class) {
                        o = c.getDouble(i);
                    } else if (t == float.class || t == Float.class) {
                        o = c.getFloat(i);
                    } else if (t == byte[].class) {
                        o = c.getBlob(i);
                    } else {
                        o = t.isEnum() ? Enum.valueOf((Class) t, c.getString(i)) : c.getString(i);
                    }
                    if (o != null || !t.isPrimitive()) {
                        f.set(m, o);
                    }
                }
                list.add(m);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
        return list;
    }
}
