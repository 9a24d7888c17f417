/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Marks a field as indexed. The in-memory store scans its tables, so this only documents intent.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
