/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * The managed objects a query found, as a read-only list taken when the query ran.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final List<E> rows;

    RealmResults(RealmStore store, List<E> rows) {
        this.store = store;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Deletes every object of these results from the store; must run inside a write transaction.
     * Returns false when there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        for (E row : rows) {
            if (row.realmStore == store) {
                store.remove(row);
            }
        }
        rows.clear();
        return true;
    }
}
