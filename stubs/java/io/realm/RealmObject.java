/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Base of the model classes. An object is managed while it sits in a store (returned by a query
 * or by copyToRealmOrUpdate); every non-static, non-transient field of the subclasses is a column.
 */
package io.realm;

public abstract class RealmObject {

    /** The store holding this object, or null while the object is unmanaged. */
    transient RealmStore realmStore;
    /** Key of this object in its table (primary key value, or an identity token). */
    transient Object realmKey;

    /**
     * Removes this object from its store. Must run inside a write transaction of that store; the
     * object is unmanaged afterwards.
     */
    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store == null) {
            throw new IllegalArgumentException("This object is not managed by Realm.");
        }
        store.checkInTransaction();
        store.remove(this);
    }
}
