/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * The store as a migration sees it. The in-memory store holds objects of the current model
 * classes only, so there are no schema operations to offer here.
 */
package io.realm;

public final class DynamicRealm {

    DynamicRealm() {
    }
}
