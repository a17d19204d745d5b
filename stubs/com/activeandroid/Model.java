// Small stand-in for the ActiveAndroid ORM: a row of a model table, saved and deleted by its Id.
package com.activeandroid;

public abstract class Model {
    transient Long mId;

    public Long getId() {
        return mId;
    }

    public void save() {
        try {
            if (mId == null) {
                long id = ActiveAndroid.getDatabase().insert(Cache.table(getClass()), null, Cache.values(this));
                // A failed insert leaves the Id null here; ActiveAndroid stores the -1 that insert
                // returns.
                mId = id == -1 ? null : id;
            } else {
                ActiveAndroid.getDatabase().update(Cache.table(getClass()), Cache.values(this), "Id=?",
                        new String[]{mId.toString()});
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete() {
        ActiveAndroid.getDatabase().delete(Cache.table(getClass()), "Id=?", new String[]{mId.toString()});
    }

    @Override
    public boolean equals(Object o) {
        return mId == null ? this == o : o != null && o.getClass() == getClass() && mId.equals(((Model) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : mId.hashCode();
    }
}
