// Stand-in for Realm's io.realm.RealmList: the list type of stored model classes, backed by the
// in-memory store in RealmStore.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list field of a model class. One built with new (or by Gson through the no-argument
 * constructor) is a plain list. The lists of stored objects are managed: changing them needs a
 * write transaction, and an object added to them is stored (upserted by its primary key).
 */
public class RealmList<E> extends AbstractList<E> {

    /** The elements. The store changes them directly when it copies or removes objects. */
    final transient ArrayList<E> items = new ArrayList<>();

    /** The managing store, or null for a plain list. */
    transient RealmStore store;

    /** The element class of a managed list (from the field's type argument). */
    transient Class<?> elementType;

    public RealmList() {
    }

    /**
     * A plain list of the given elements, in their order.
     *
     * @throws IllegalArgumentException if objects is null
     */
    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("The objects argument cannot be null");
        }
        for (E object : objects) {
            items.add(object);
        }
    }

    public boolean isManaged() {
        return store != null;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E object) {
        E value = manage(object);
        E old = items.set(location, value);
        touch();
        return old;
    }

    @Override
    public void add(int location, E object) {
        E value = manage(object);
        items.add(location, value);
        modCount++;
        touch();
    }

    @Override
    public E remove(int location) {
        if (store != null) {
            store.checkWrite();
        }
        E old = items.remove(location);
        modCount++;
        touch();
        return old;
    }

    /**
     * The elements of a managed list sorted ascending by a field of theirs (a Java field name),
     * as live results.
     *
     * @throws UnsupportedOperationException for a plain list
     */
    public RealmResults<E> sort(String fieldName) {
        if (store == null) {
            throw new UnsupportedOperationException("Only managed RealmLists can be sorted.");
        }
        final RealmStore owner = store;
        final RealmQuery.Order order = new RealmQuery.Order(
                RealmStore.resolve(elementType, fieldName), Sort.ASCENDING);
        return new RealmResults<>(owner, new RealmResults.Source<E>() {
            @Override
            public List<E> load() {
                synchronized (owner) {
                    List<E> rows = new ArrayList<>(items);
                    RealmQuery.sort(owner, rows, Collections.singletonList(order));
                    return rows;
                }
            }
        });
    }

    /** Checks the write transaction and stores an unmanaged object added to a managed list. */
    @SuppressWarnings("unchecked")
    private E manage(E object) {
        if (store == null) {
            return object;
        }
        store.checkWrite();
        if (object instanceof RealmObject) {
            RealmObject element = (RealmObject) object;
            return (E) store.save(element, RealmStore.hasPrimaryKey(element.getClass()),
                    new java.util.IdentityHashMap<RealmObject, RealmObject>());
        }
        return object;
    }

    private void touch() {
        if (store != null) {
            store.touch();
        }
    }
}
