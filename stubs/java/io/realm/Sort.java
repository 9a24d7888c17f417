/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Sort direction of a RealmQuery.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
