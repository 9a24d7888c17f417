/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * A handle on one in-memory store (see RealmStore): write transactions, inserts and updates keyed
 * by the @PrimaryKey field, queries, and unmanaged copies. Stores live as long as the process.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    /** A block of writes run inside one transaction by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Must be called before a configuration is built. Sets "default.realm" in the app's files
     * directory as default configuration unless one is set already.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (filesDir == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            filesDir = app.getFilesDir();
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException(
                    "Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(RealmStore.open(configuration));
    }

    // ---- transactions ----

    public void beginTransaction() {
        checkOpen();
        store.beginWrite();
    }

    public void commitTransaction() {
        checkOpen();
        store.commitWrite();
    }

    public void cancelTransaction() {
        checkOpen();
        store.cancelWrite();
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.isInTransaction();
    }

    /** Runs the block in a transaction, committed at the end or cancelled if the block throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    // ---- writes ----

    /**
     * Writes the object's field values to the row with the same primary key, or to a new row.
     * Returns the managed object; the argument itself stays unmanaged.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkObject(object);
        return store.upsert(object, true);
    }

    /** As copyToRealmOrUpdate, without returning the managed object; also takes rows without key. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        checkObject(object);
        store.upsert(object, false);
    }

    // ---- reads ----

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(store, type);
    }

    /** Unmanaged copies of the managed objects, in the same order. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        checkObject(object);
        if (object.realmStore == null) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return store.detach(object);
    }

    @Override
    public void close() {
        if (!closed && store.isInTransaction()) {
            store.cancelWrite();
        }
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private static void checkObject(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }
}
