/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Marks the field whose value identifies a row; the in-memory store keys its table by it.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
