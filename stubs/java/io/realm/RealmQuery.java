/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Conditions on the fields of one model class (named as the Java fields), joined by AND, with an
 * optional order and limit; run against the in-memory table when found.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> type;
    private final RealmStore.Model model;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Comparator<E> order;
    private long limit = -1;

    RealmQuery(RealmStore store, Class<E> type) {
        this.store = store;
        this.type = type;
        this.model = RealmStore.model(type);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqual(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addEqual(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addEqual(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addEqual(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return addEqual(fieldName, value, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return addCompare(fieldName, value, true);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return addCompare(fieldName, value, false);
    }

    /** Rows whose String field is neither null nor "". */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        Field field = model.field(type, fieldName);
        conditions.add(row -> {
            Object value = model.get(field, row);
            return value != null && !value.toString().isEmpty();
        });
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** Orders by the first field, ties by the next, and so on. Null sorts before any value. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<E> comparator = null;
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = model.field(type, fieldNames[i]);
            Comparator<E> byField = (a, b) -> compareValues(model.get(field, a), model.get(field, b));
            if (sortOrders[i] == Sort.DESCENDING) {
                byField = byField.reversed();
            }
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
        }
        order = comparator;
        return this;
    }

    /** At most this many rows, taken after sorting. */
    public RealmQuery<E> limit(long limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, store.select(type, this::matches, order, limit));
    }

    public E findFirst() {
        List<E> rows = store.select(type, this::matches, order, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return store.select(type, this::matches, null, limit).size();
    }

    private boolean matches(E row) {
        for (Predicate<E> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }

    private RealmQuery<E> addEqual(String fieldName, Object value, boolean equal) {
        Field field = model.field(type, fieldName);
        conditions.add(row -> valuesEqual(model.get(field, row), value) == equal);
        return this;
    }

    private RealmQuery<E> addCompare(String fieldName, long value, boolean greater) {
        Field field = model.field(type, fieldName);
        conditions.add(row -> {
            Object fieldValue = model.get(field, row);
            if (!(fieldValue instanceof Number)) {
                return false;
            }
            int compared = Long.compare(((Number) fieldValue).longValue(), value);
            return greater ? compared > 0 : compared < 0;
        });
        return this;
    }

    private static boolean valuesEqual(Object fieldValue, Object value) {
        if (fieldValue instanceof Number && value instanceof Number) {
            return ((Number) fieldValue).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(fieldValue, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
