// Stand-in for Realm's io.realm.RealmQuery: a query over one class of the in-memory store in
// RealmStore.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * Conditions on Java field names (dotted paths go through links, lists and backlinks, and match
 * when any object reached matches). Conditions in a row must all hold; {@link #or()} splits them
 * into alternatives, and {@link #beginGroup()}/{@link #endGroup()} bracket them. Each method adds
 * to this query and returns it.
 */
public class RealmQuery<E extends RealmObject> {

    /** A condition on the values a path reaches. */
    private interface Test {
        boolean test(Object value);
    }

    private abstract static class Node {
        abstract boolean matches(Object object, RealmStore.Links links);
    }

    private static final class Condition extends Node {
        private final RealmStore.Step[] path;
        private final Test test;

        Condition(RealmStore.Step[] path, Test test) {
            this.path = path;
            this.test = test;
        }

        @Override
        boolean matches(Object object, RealmStore.Links links) {
            List<Object> values = new ArrayList<>();
            links.collect(object, path, 0, values);
            for (Object value : values) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Alternatives, each a list of conditions that must all hold. */
    private static final class Group extends Node {
        final List<List<Node>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Node>());
        }

        List<Node> current() {
            return alternatives.get(alternatives.size() - 1);
        }

        Group copy() {
            Group copy = new Group();
            copy.alternatives.clear();
            for (List<Node> alternative : alternatives) {
                List<Node> nodes = new ArrayList<>();
                for (Node node : alternative) {
                    nodes.add(node instanceof Group ? ((Group) node).copy() : node);
                }
                copy.alternatives.add(nodes);
            }
            return copy;
        }

        @Override
        boolean matches(Object object, RealmStore.Links links) {
            for (List<Node> alternative : alternatives) {
                boolean all = true;
                for (Node node : alternative) {
                    if (!node.matches(object, links)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One sort key. */
    static final class Order {
        final RealmStore.Step[] path;
        final Sort sort;

        Order(RealmStore.Step[] path, Sort sort) {
            for (RealmStore.Step step : path) {
                if (step.many) {
                    throw new IllegalArgumentException("Sorting through a list or backlink is not supported.");
                }
            }
            this.path = path;
            this.sort = sort;
        }
    }

    private final RealmStore store;
    private final Class<E> type;
    private final Group root = new Group();
    private final Deque<Group> open = new ArrayDeque<>();
    private final List<Order> orders = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> type) {
        this.store = store;
        this.type = type;
        RealmStore.schema(type);
        open.push(root);
    }

    private RealmQuery<E> add(Node node) {
        open.peek().current().add(node);
        return this;
    }

    private RealmStore.Step[] path(String fieldName, String kind, Class<?>... allowed) {
        RealmStore.Step[] path = RealmStore.resolve(type, fieldName);
        if (allowed.length == 0) {
            return path;
        }
        Class<?> valueType = RealmStore.valueType(path);
        for (Class<?> candidate : allowed) {
            if (candidate == valueType) {
                return path;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + kind
                + ", expected " + valueType.getSimpleName() + ".");
    }

    private static boolean sameInteger(Object value, Integer wanted) {
        if (value == null || wanted == null) {
            return value == null && wanted == null;
        }
        return value instanceof Number && ((Number) value).longValue() == wanted.longValue();
    }

    private static final Class<?>[] INTEGER_TYPES = {int.class, Integer.class, long.class, Long.class,
            short.class, Short.class, byte.class, Byte.class};

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return add(new Condition(path(fieldName, "Integer", INTEGER_TYPES), new Test() {
            @Override
            public boolean test(Object stored) {
                return sameInteger(stored, value);
            }
        }));
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(new Condition(path(fieldName, "Boolean", boolean.class, Boolean.class), new Test() {
            @Override
            public boolean test(Object stored) {
                return value == null ? stored == null : value.equals(stored);
            }
        }));
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(new Condition(path(fieldName, "String", String.class), new Test() {
            @Override
            public boolean test(Object stored) {
                return value == null ? stored == null : value.equals(stored);
            }
        }));
    }

    /**
     * Matches when the field equals any of values.
     *
     * @throws IllegalArgumentException if values is null or empty
     */
    public RealmQuery<E> in(String fieldName, final Integer[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        final Integer[] wanted = values.clone();
        return add(new Condition(path(fieldName, "Integer", INTEGER_TYPES), new Test() {
            @Override
            public boolean test(Object stored) {
                for (Integer value : wanted) {
                    if (sameInteger(stored, value)) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    /**
     * Matches a null field (or a null link on the way to it).
     *
     * @throws IllegalArgumentException for a primitive field, which cannot be null
     */
    public RealmQuery<E> isNull(String fieldName) {
        RealmStore.Step[] path = path(fieldName, "null");
        if (RealmStore.valueType(path).isPrimitive()) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not nullable.");
        }
        return add(new Condition(path, new Test() {
            @Override
            public boolean test(Object stored) {
                return stored == null;
            }
        }));
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        open.push(group);
        return this;
    }

    /**
     * Ends the conditions that must all hold together and starts the next alternative.
     *
     * @throws IllegalStateException if no condition comes before it
     */
    public RealmQuery<E> or() {
        Group group = open.peek();
        if (group.current().isEmpty()) {
            throw new IllegalStateException("Missing left-hand side of OR");
        }
        group.alternatives.add(new ArrayList<Node>());
        return this;
    }

    /**
     * @throws IllegalStateException without a matching beginGroup, or on an empty group
     */
    public RealmQuery<E> endGroup() {
        if (open.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        if (open.peek().current().isEmpty()) {
            throw new IllegalStateException("Missing condition before endGroup()");
        }
        open.pop();
        return this;
    }

    /** Sorts ascending by the field. */
    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /**
     * Sorts by the field (a link path through single links is allowed). When sort is called more
     * than once, the first call's field decides first.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Non-null 'sortOrder' required.");
        }
        orders.add(new Order(RealmStore.resolve(type, fieldName), sortOrder));
        return this;
    }

    /**
     * All matching objects, as live results: they are worked out again after each change to the
     * store. Later changes to this query do not reach them.
     */
    public RealmResults<E> findAll() {
        final Group conditions = frozen();
        final List<Order> sorting = new ArrayList<>(orders);
        return new RealmResults<>(store, new RealmResults.Source<E>() {
            @Override
            public List<E> load() {
                return run(conditions, sorting);
            }
        });
    }

    /**
     * The first matching object in the query's order (stored order when unsorted), or null. It is
     * the stored object itself.
     */
    public E findFirst() {
        List<E> found = run(frozen(), new ArrayList<>(orders));
        return found.isEmpty() ? null : found.get(0);
    }

    private Group frozen() {
        if (open.size() != 1) {
            throw new IllegalStateException("Missing endGroup(): every beginGroup() needs one.");
        }
        if (root.alternatives.size() > 1 && root.current().isEmpty()) {
            throw new IllegalStateException("Missing right-hand side of OR");
        }
        return root.copy();
    }

    private List<E> run(Group conditions, List<Order> sorting) {
        synchronized (store) {
            RealmStore.Links links = store.new Links();
            List<E> result = new ArrayList<>();
            for (E row : store.rows(type)) {
                if (conditions.matches(row, links)) {
                    result.add(row);
                }
            }
            sort(store, result, sorting);
            return result;
        }
    }

    /** Sorts rows in place by the orders; equal rows keep their order. */
    static <T> void sort(RealmStore store, List<T> rows, final List<Order> orders) {
        if (orders.isEmpty() || rows.size() < 2) {
            return;
        }
        final RealmStore.Links links = store.new Links();
        Collections.sort(rows, new Comparator<T>() {
            @Override
            public int compare(T a, T b) {
                for (Order order : orders) {
                    int result = compareValues(value(a, order), value(b, order));
                    if (result != 0) {
                        return order.sort == Sort.DESCENDING ? -result : result;
                    }
                }
                return 0;
            }

            private Object value(T row, Order order) {
                List<Object> values = new ArrayList<>(1);
                links.collect(row, order.path, 0, values);
                return values.isEmpty() ? null : values.get(0);
            }
        });
    }

    /** Null comes before any value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return 0;
    }
}
