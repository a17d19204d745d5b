// Small stand-in for the ActiveAndroid ORM: marks a Model field stored as a table column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    enum ConflictAction { FAIL, IGNORE, REPLACE }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
