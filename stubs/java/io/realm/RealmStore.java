/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * One in-memory store per Realm file path: a table per model class, keyed by the @PrimaryKey field
 * (or an identity token for classes without one). A write transaction holds the store's lock and
 * a snapshot of every row, so cancelling it puts the rows and their field values back.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    /** Opens the store of the configuration's file, running its migration on a version step. */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration.getSchemaVersion());
                STORES.put(configuration.getPath(), store);
                return store;
            }
        }
        store.upgrade(configuration);
        return store;
    }

    private final ReentrantLock lock = new ReentrantLock();
    private long schemaVersion;
    private Thread writer;
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> savedTables;
    private IdentityHashMap<RealmObject, Object[]> savedValues;

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    private void upgrade(RealmConfiguration configuration) {
        lock.lock();
        try {
            long newVersion = configuration.getSchemaVersion();
            if (newVersion < schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + newVersion
                        + " is less than last set version " + schemaVersion + ".");
            }
            if (newVersion > schemaVersion) {
                RealmMigration migration = configuration.getMigration();
                if (migration == null) {
                    throw new IllegalStateException("Migration is required from schema version "
                            + schemaVersion + " to " + newVersion + ", but none was configured.");
                }
                migration.migrate(new DynamicRealm(), schemaVersion, newVersion);
                schemaVersion = newVersion;
            }
        } finally {
            lock.unlock();
        }
    }

    // ---- transactions ----

    boolean isInTransaction() {
        return writer == Thread.currentThread();
    }

    void beginWrite() {
        lock.lock();
        if (writer == Thread.currentThread()) {
            lock.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writer = Thread.currentThread();
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : tables.entrySet()) {
            Model model = model(table.getKey());
            savedTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
            for (RealmObject object : table.getValue().values()) {
                savedValues.put(object, model.read(object));
            }
        }
    }

    void commitWrite() {
        checkInTransaction();
        endWrite();
    }

    void cancelWrite() {
        checkInTransaction();
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject object : table.values()) {
                if (!savedValues.containsKey(object)) {
                    object.realmStore = null;
                    object.realmKey = null;
                }
            }
        }
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : savedTables.entrySet()) {
            Model model = model(table.getKey());
            for (Map.Entry<Object, RealmObject> row : table.getValue().entrySet()) {
                RealmObject object = row.getValue();
                model.write(object, savedValues.get(object));
                object.realmStore = this;
                object.realmKey = row.getKey();
            }
        }
        tables = savedTables;
        endWrite();
    }

    private void endWrite() {
        savedTables = null;
        savedValues = null;
        writer = null;
        lock.unlock();
    }

    void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- writes ----

    /**
     * Stores the field values of object: into the row with the same primary key if there is one,
     * otherwise into a new managed object. Returns the managed object.
     */
    <E extends RealmObject> E upsert(E object, boolean primaryKeyRequired) {
        checkInTransaction();
        if (object.realmStore == this) {
            return object;
        }
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) object.getClass();
        Model model = model(type);
        if (model.primaryKey == null && primaryKeyRequired) {
            throw new IllegalArgumentException(
                    "A RealmObject with no @PrimaryKey cannot be updated: " + type.getName());
        }
        LinkedHashMap<Object, RealmObject> table = tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
        Object key = model.primaryKey == null ? new Object() : model.get(model.primaryKey, object);
        @SuppressWarnings("unchecked")
        E row = (E) table.get(key);
        if (row == null) {
            row = model.newInstance(type);
            row.realmStore = this;
            row.realmKey = key;
            table.put(key, row);
        }
        model.write(row, model.read(object));
        return row;
    }

    void remove(RealmObject object) {
        checkInTransaction();
        LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
        if (table != null && table.get(object.realmKey) == object) {
            table.remove(object.realmKey);
        }
        object.realmStore = null;
        object.realmKey = null;
    }

    // ---- reads ----

    <E extends RealmObject> List<E> select(Class<E> type, Predicate<E> filter,
                                           Comparator<E> order, long limit) {
        lock.lock();
        try {
            List<E> rows = new ArrayList<>();
            LinkedHashMap<Object, RealmObject> table = tables.get(type);
            if (table != null) {
                for (RealmObject object : table.values()) {
                    E row = type.cast(object);
                    if (filter.test(row)) {
                        rows.add(row);
                    }
                }
            }
            if (order != null) {
                rows.sort(order);
            }
            if (limit >= 0 && rows.size() > limit) {
                rows = new ArrayList<>(rows.subList(0, (int) limit));
            }
            return rows;
        } finally {
            lock.unlock();
        }
    }

    /** An unmanaged object holding the current field values of a managed one. */
    <E extends RealmObject> E detach(E object) {
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) object.getClass();
        Model model = model(type);
        lock.lock();
        try {
            E copy = model.newInstance(type);
            model.write(copy, model.read(object));
            return copy;
        } finally {
            lock.unlock();
        }
    }

    // ---- model metadata ----

    static Model model(Class<?> type) {
        return MODELS.computeIfAbsent(type, Model::new);
    }

    /** The persisted fields of a model class, found by reflection. */
    static final class Model {
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;

        Model(Class<?> type) {
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(c);
            }
            Collections.reverse(hierarchy);
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    byName.put(field.getName(), field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = field;
                    }
                }
            }
        }

        Field field(Class<?> type, String name) {
            Field field = byName.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name
                        + "' not found in class '" + type.getSimpleName() + "'.");
            }
            return field;
        }

        Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object[] read(Object object) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = get(fields.get(i), object);
            }
            return values;
        }

        void write(Object object, Object[] values) {
            try {
                for (int i = 0; i < values.length; i++) {
                    fields.get(i).set(object, values[i]);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        <E> E newInstance(Class<E> type) {
            try {
                Constructor<E> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName() + " needs a no-argument constructor.", e);
            }
        }
    }
}
