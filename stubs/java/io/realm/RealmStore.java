// Stand-in for Realm's native storage engine: the in-memory object store behind io.realm.Realm,
// io.realm.RealmQuery, io.realm.RealmResults and io.realm.RealmList. Realm's native library cannot
// load on the JVM, so stored objects live here, in plain Java objects reached by reflection.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store holds every stored object of the process, by class. The stored objects are the
 * managed objects handed to callers, so a setter called on a found object changes what later
 * queries see. Objects come in as deep copies (nested objects and lists too), upserted by their
 * {@link PrimaryKey}.
 *
 * <p>Every read and write of the tables holds this object's monitor. A write transaction also
 * holds {@link #writeLock}, so only one thread writes at a time; what it wrote is undone by
 * {@link #rollback()} if the transaction is cancelled.
 */
final class RealmStore {

    /**
     * Held by the thread that has a write transaction open.
     */
    final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Raised by every change the store sees, so live results know when to load again. Setters
     * on stored objects are not seen until the transaction commits.
     */
    long version;

    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();

    private Snapshot snapshot;

    /** Stored objects of one class, in the order they were first stored. */
    private static final class Table {
        final ArrayList<RealmObject> rows = new ArrayList<>();
        final Set<RealmObject> members = identitySet();
        final Map<Object, RealmObject> byKey = new HashMap<>();
    }

    /** State at the start of a write transaction, put back by {@link #rollback()}. */
    private static final class Snapshot {
        final Map<Class<?>, ArrayList<RealmObject>> rows = new HashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
        final Map<RealmList<?>, Object[]> lists = new IdentityHashMap<>();
    }

    // ---------------------------------------------------------------- schema

    /** The stored fields of a model class, found by reflection. */
    static final class Schema {
        /** Fields that are stored and copied. */
        final List<Field> fields = new ArrayList<>();
        /** Stored fields and backlink fields by Java field name. */
        final Map<String, Field> byName = new HashMap<>();
        /** Fields marked {@link LinkingObjects}. */
        final List<Field> backlinks = new ArrayList<>();
        Field primaryKey;
    }

    private static final Map<Class<?>, Schema> SCHEMAS = new ConcurrentHashMap<>();

    private static final Object NULL_KEY = new Object();

    /**
     * Fields of the class and its superclasses below RealmObject, leaving out static, transient
     * and {@link Ignore} fields.
     */
    static Schema schema(Class<?> type) {
        Schema schema = SCHEMAS.get(type);
        if (schema != null) {
            return schema;
        }
        if (!RealmObject.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " is not part of the schema for this Realm");
        }
        schema = new Schema();
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isAnnotationPresent(Ignore.class) || field.isSynthetic()
                        || schema.byName.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                schema.byName.put(field.getName(), field);
                if (field.isAnnotationPresent(LinkingObjects.class)) {
                    schema.backlinks.add(field);
                    continue;
                }
                schema.fields.add(field);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    if (schema.primaryKey != null) {
                        throw new IllegalStateException(type.getName() + " has more than one @PrimaryKey");
                    }
                    schema.primaryKey = field;
                }
            }
        }
        SCHEMAS.put(type, schema);
        return schema;
    }

    static boolean hasPrimaryKey(Class<?> type) {
        return schema(type).primaryKey != null;
    }

    /** The first type argument of a field such as {@code RealmList<X>}, or Object. */
    static Class<?> typeArgument(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
            if (argument instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) argument).getRawType();
            }
        }
        return Object.class;
    }

    private static boolean isList(Field field) {
        return RealmList.class.isAssignableFrom(field.getType());
    }

    private static boolean isObjectList(Field field) {
        return isList(field) && RealmObject.class.isAssignableFrom(typeArgument(field));
    }

    private static boolean isLink(Field field) {
        return RealmObject.class.isAssignableFrom(field.getType());
    }

    /** The owner's field that a {@link LinkingObjects} field follows back. */
    static Field ownerField(Field backlink) {
        Class<?> owner = typeArgument(backlink);
        String name = backlink.getAnnotation(LinkingObjects.class).value();
        Field field = schema(owner).byName.get(name);
        if (field == null || field.isAnnotationPresent(LinkingObjects.class)
                || !(isLink(field) || isObjectList(field))) {
            throw new IllegalStateException("@LinkingObjects(\"" + name + "\") on " + backlink
                    + " names no link or list field of " + owner.getName());
        }
        return field;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** Primary keys compare by value: an int 5 and a Long 5 are one key. */
    private static Object key(Object value) {
        if (value == null) {
            return NULL_KEY;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    }

    // ---------------------------------------------------------------- paths

    /** One field of a query path such as "promoDishes.item" or "parentCategories.isActive". */
    static final class Step {
        final Field field;
        /** For a backlink, the owner's field that points here; otherwise null. */
        final Field ownerField;
        /** A list or a backlink: the path goes on through each element. */
        final boolean many;

        Step(Field field, Field ownerField, boolean many) {
            this.field = field;
            this.ownerField = ownerField;
            this.many = many;
        }
    }

    /**
     * Resolves a dotted path of Java field names from the given model class. Every field but the
     * last must be a link, a list of objects or a backlink.
     */
    static Step[] resolve(Class<?> type, String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Non-empty field name required.");
        }
        String[] names = path.split("\\.", -1);
        Step[] steps = new Step[names.length];
        Class<?> current = type;
        for (int i = 0; i < names.length; i++) {
            if (current == null || !RealmObject.class.isAssignableFrom(current)) {
                throw new IllegalArgumentException("Invalid query: '" + path + "' goes through a field that is not a link");
            }
            Field field = schema(current).byName.get(names[i]);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '"
                        + current.getSimpleName() + "'.");
            }
            if (field.isAnnotationPresent(LinkingObjects.class)) {
                steps[i] = new Step(field, ownerField(field), true);
                current = typeArgument(field);
            } else if (isList(field)) {
                steps[i] = new Step(field, null, true);
                current = typeArgument(field);
            } else {
                steps[i] = new Step(field, null, false);
                current = isLink(field) ? field.getType() : null;
            }
        }
        return steps;
    }

    /** The type of the values at the end of a path (the element type for a list). */
    static Class<?> valueType(Step[] path) {
        Step last = path[path.length - 1];
        return last.many ? typeArgument(last.field) : last.field.getType();
    }

    /**
     * Backlinks of the objects met while one query runs, found once per owner field.
     */
    final class Links {
        private final Map<Field, Map<Object, List<RealmObject>>> owners = new HashMap<>();

        List<RealmObject> owners(Step step, Object target) {
            Map<Object, List<RealmObject>> byTarget = owners.get(step.ownerField);
            if (byTarget == null) {
                byTarget = new IdentityHashMap<>();
                Table table = tables.get(typeArgument(step.field));
                if (table != null) {
                    for (RealmObject owner : table.rows) {
                        Object value = read(step.ownerField, owner);
                        if (value instanceof List) {
                            for (Object element : (List<?>) value) {
                                addOwner(byTarget, element, owner);
                            }
                        } else {
                            addOwner(byTarget, value, owner);
                        }
                    }
                }
                owners.put(step.ownerField, byTarget);
            }
            List<RealmObject> found = byTarget.get(target);
            return found != null ? found : Collections.<RealmObject>emptyList();
        }

        private void addOwner(Map<Object, List<RealmObject>> byTarget, Object target, RealmObject owner) {
            if (target == null) {
                return;
            }
            List<RealmObject> list = byTarget.get(target);
            if (list == null) {
                list = new ArrayList<>();
                byTarget.put(target, list);
            }
            list.add(owner);
        }

        /**
         * Adds to out every value the path reaches from object. A null link gives a null value;
         * an empty list gives none.
         */
        void collect(Object object, Step[] path, int index, List<Object> out) {
            Step step = path[index];
            Object value = step.ownerField != null ? owners(step, object) : read(step.field, object);
            boolean last = index == path.length - 1;
            if (value == null) {
                out.add(null);
            } else if (step.many) {
                for (Object element : (List<?>) value) {
                    if (last) {
                        out.add(element);
                    } else if (element != null) {
                        collect(element, path, index + 1, out);
                    }
                }
            } else if (last) {
                out.add(value);
            } else {
                collect(value, path, index + 1, out);
            }
        }
    }

    // ---------------------------------------------------------------- reads

    synchronized boolean isStored(RealmObject object) {
        if (object == null || object.realm$store != this) {
            return false;
        }
        Table table = tables.get(object.getClass());
        return table != null && table.members.contains(object);
    }

    /** The stored objects of a class, in stored order, as a new list. */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> type) {
        Table table = tables.get(type);
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) (List<?>) table.rows);
    }

    /**
     * The stored owners (the backlink's type argument) whose field named in its
     * {@link LinkingObjects} points to target, once per pointing link or list element.
     */
    synchronized List<RealmObject> linkingObjects(RealmObject target, Field backlink) {
        List<RealmObject> result = new ArrayList<>();
        if (!isStored(target)) {
            return result;
        }
        Field ownerField = ownerField(backlink);
        Table table = tables.get(typeArgument(backlink));
        if (table == null) {
            return result;
        }
        for (RealmObject owner : table.rows) {
            Object value = read(ownerField, owner);
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    if (element == target) {
                        result.add(owner);
                    }
                }
            } else if (value == target) {
                result.add(owner);
            }
        }
        return result;
    }

    /** Throws unless the calling thread has a write transaction open on this store. */
    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---------------------------------------------------------------- writes

    /**
     * Stores a deep copy of object and returns the stored object. With update, an object whose
     * primary key is already stored (at any depth) overwrites that stored object; without it,
     * that throws. Objects already stored here are linked as they are, not copied. done maps the
     * caller's objects to stored ones within one call, so an object met twice is stored once.
     */
    synchronized RealmObject save(RealmObject object, boolean update, Map<RealmObject, RealmObject> done) {
        checkWrite();
        RealmObject stored = copyIn(object, update, done);
        version++;
        return stored;
    }

    @SuppressWarnings("unchecked")
    private RealmObject copyIn(RealmObject source, boolean update, Map<RealmObject, RealmObject> done) {
        if (source == null) {
            return null;
        }
        if (isStored(source)) {
            return source;
        }
        RealmObject known = done.get(source);
        if (known != null) {
            return known;
        }
        Class<? extends RealmObject> type = source.getClass();
        Schema schema = schema(type);
        Table table = table(type);

        RealmObject target = null;
        Object key = null;
        if (schema.primaryKey != null) {
            key = key(read(schema.primaryKey, source));
            target = table.byKey.get(key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: "
                        + read(schema.primaryKey, source) + " (" + type.getSimpleName() + ")");
            }
        }
        boolean created = target == null;
        if (created) {
            target = newInstance(type);
            target.realm$store = this;
            table.rows.add(target);
            table.members.add(target);
            if (key != null) {
                table.byKey.put(key, target);
            }
            for (final Field backlink : schema.backlinks) {
                final RealmObject owned = target;
                write(backlink, target, new RealmResults<>(this, new RealmResults.Source<RealmObject>() {
                    @Override
                    public List<RealmObject> load() {
                        return linkingObjects(owned, backlink);
                    }
                }));
            }
        }
        done.put(source, target);

        for (Field field : schema.fields) {
            Object value = read(field, source);
            if (isList(field)) {
                ArrayList<Object> contents = new ArrayList<>();
                if (value != null) {
                    for (Object element : (Iterable<?>) value) {
                        contents.add(element instanceof RealmObject
                                ? copyIn((RealmObject) element, update, done) : copyValue(element));
                    }
                }
                RealmList<Object> list = (RealmList<Object>) read(field, target);
                if (created || list == null || list.store != this) {
                    list = managedList(field);
                    write(field, target, list);
                }
                list.items.clear();
                list.items.addAll(contents);
            } else if (value instanceof RealmObject) {
                write(field, target, copyIn((RealmObject) value, update, done));
            } else {
                write(field, target, copyValue(value));
            }
        }
        return target;
    }

    private RealmList<Object> managedList(Field field) {
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        list.elementType = typeArgument(field);
        return list;
    }

    private Table table(Class<?> type) {
        Table table = tables.get(type);
        if (table == null) {
            table = new Table();
            tables.put(type, table);
        }
        return table;
    }

    /**
     * Removes the stored ones among objects. Links to them become null and lists drop them, as
     * Realm does; nothing they point to is removed.
     */
    synchronized void delete(Collection<?> objects) {
        checkWrite();
        Set<RealmObject> gone = identitySet();
        for (Object object : objects) {
            if (object instanceof RealmObject && isStored((RealmObject) object)) {
                gone.add((RealmObject) object);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (Table table : tables.values()) {
            if (table.rows.removeAll(gone)) {
                table.members.removeAll(gone);
                Iterator<RealmObject> keyed = table.byKey.values().iterator();
                while (keyed.hasNext()) {
                    if (gone.contains(keyed.next())) {
                        keyed.remove();
                    }
                }
            }
        }
        for (Map.Entry<Class<?>, Table> entry : tables.entrySet()) {
            for (Field field : schema(entry.getKey()).fields) {
                boolean list = isObjectList(field);
                if (!list && !isLink(field)) {
                    continue;
                }
                for (RealmObject row : entry.getValue().rows) {
                    Object value = read(field, row);
                    if (list) {
                        if (value != null) {
                            ((RealmList<?>) value).items.removeAll(gone);
                        }
                    } else if (value != null && gone.contains(value)) {
                        write(field, row, null);
                    }
                }
            }
        }
        version++;
    }

    /** Removes every stored object of the class. */
    synchronized void deleteAll(Class<?> type) {
        Table table = tables.get(type);
        if (table == null) {
            checkWrite();
            return;
        }
        delete(new ArrayList<>(table.rows));
    }

    /** Marks a change made through a stored list. */
    synchronized void touch() {
        version++;
    }

    // ---------------------------------------------------------------- copies out

    /**
     * A deep copy of a stored object that no store knows of: its lists are plain RealmLists and
     * its backlinks stay unset. done keeps objects shared within one call shared in the copy.
     */
    synchronized RealmObject copyOut(RealmObject source, Map<RealmObject, RealmObject> done) {
        if (source == null) {
            return null;
        }
        RealmObject known = done.get(source);
        if (known != null) {
            return known;
        }
        RealmObject target = newInstance(source.getClass());
        done.put(source, target);
        for (Field field : schema(source.getClass()).fields) {
            Object value = read(field, source);
            if (isList(field)) {
                RealmList<Object> list = new RealmList<>();
                if (value != null) {
                    for (Object element : (Iterable<?>) value) {
                        list.items.add(element instanceof RealmObject
                                ? copyOut((RealmObject) element, done) : copyValue(element));
                    }
                }
                write(field, target, list);
            } else if (value instanceof RealmObject) {
                write(field, target, copyOut((RealmObject) value, done));
            } else {
                write(field, target, copyValue(value));
            }
        }
        return target;
    }

    // ---------------------------------------------------------------- transactions

    /** Records the state a cancelled transaction goes back to. Called with writeLock held. */
    synchronized void begin() {
        Snapshot taken = new Snapshot();
        for (Map.Entry<Class<?>, Table> entry : tables.entrySet()) {
            List<Field> fields = schema(entry.getKey()).fields;
            taken.rows.put(entry.getKey(), new ArrayList<>(entry.getValue().rows));
            for (RealmObject row : entry.getValue().rows) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = read(fields.get(i), row);
                    if (values[i] instanceof RealmList) {
                        RealmList<?> list = (RealmList<?>) values[i];
                        taken.lists.put(list, list.items.toArray());
                    }
                }
                taken.values.put(row, values);
            }
        }
        snapshot = taken;
    }

    synchronized void commit() {
        snapshot = null;
        version++;
    }

    /** Puts back the tables, the stored objects' fields and their lists as begin() found them. */
    synchronized void rollback() {
        Snapshot taken = snapshot;
        snapshot = null;
        version++;
        if (taken == null) {
            return;
        }
        for (Map.Entry<Class<?>, Table> entry : tables.entrySet()) {
            for (RealmObject row : entry.getValue().rows) {
                if (!taken.values.containsKey(row)) {
                    // Stored during the cancelled transaction: no longer managed.
                    row.realm$store = null;
                    for (Field field : schema(entry.getKey()).fields) {
                        Object value = read(field, row);
                        if (value instanceof RealmList && !taken.lists.containsKey(value)) {
                            ((RealmList<?>) value).store = null;
                        }
                    }
                }
            }
        }
        for (Map.Entry<RealmObject, Object[]> entry : taken.values.entrySet()) {
            List<Field> fields = schema(entry.getKey().getClass()).fields;
            for (int i = 0; i < fields.size(); i++) {
                write(fields.get(i), entry.getKey(), entry.getValue()[i]);
            }
        }
        for (Map.Entry<RealmList<?>, Object[]> entry : taken.lists.entrySet()) {
            @SuppressWarnings("unchecked")
            RealmList<Object> list = (RealmList<Object>) entry.getKey();
            list.items.clear();
            Collections.addAll(list.items, entry.getValue());
        }
        for (Map.Entry<Class<?>, Table> entry : tables.entrySet()) {
            Table table = entry.getValue();
            Field primaryKey = schema(entry.getKey()).primaryKey;
            ArrayList<RealmObject> rows = taken.rows.get(entry.getKey());
            table.rows.clear();
            table.members.clear();
            table.byKey.clear();
            if (rows == null) {
                continue;
            }
            for (RealmObject row : rows) {
                table.rows.add(row);
                table.members.add(row);
                if (primaryKey != null) {
                    table.byKey.put(key(read(primaryKey, row)), row);
                }
            }
        }
    }
}
