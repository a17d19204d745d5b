// Small stand-in for the ActiveAndroid ORM: database name, version and model classes.
package com.activeandroid;

import android.content.Context;

public class Configuration {
    Context context;
    String name;
    int version;
    Class<? extends Model>[] models;

    public static class Builder {
        private final Configuration c = new Configuration();

        public Builder(Context context) {
            c.context = context;
        }

        public Builder setDatabaseName(String name) {
            c.name = name;
            return this;
        }

        public Builder setDatabaseVersion(int version) {
            c.version = version;
            return this;
        }

        public Builder setModelClasses(Class<? extends Model>... models) {
            c.models = models;
            return this;
        }

        /**
         * Unset name and version stay null and 0; ActiveAndroid substitutes meta-data or defaults.
         */
        public Configuration create() {
            return c;
        }
    }
}
