// Stand-in for Realm's io.realm.RealmResults: the live result list of a query on the in-memory
// store in RealmStore.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Results of a query, a sorted list or a backlink. They are live: after any change to the store
 * (a write, a deletion, a commit) they are worked out again, so a deleted object leaves them at
 * once. They cannot be changed in place; iterating walks a snapshot, so deleting while iterating
 * is safe.
 */
public class RealmResults<E> extends AbstractList<E> {

    /** Works the results out from the current state of the store. */
    interface Source<E> {
        List<E> load();
    }

    private final transient RealmStore store;
    private final transient Source<E> source;
    private transient List<E> rows;
    private transient long loadedVersion;

    RealmResults(RealmStore store, Source<E> source) {
        this.store = store;
        this.source = source;
    }

    private List<E> rows() {
        synchronized (store) {
            if (rows == null || loadedVersion != store.version) {
                rows = source.load();
                loadedVersion = store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    /**
     * Removes every object in the results from the store. Needs a write transaction.
     *
     * @return false if there was nothing to remove
     */
    public boolean deleteAllFromRealm() {
        store.checkWrite();
        List<E> current = rows();
        if (current.isEmpty()) {
            return false;
        }
        store.delete(new ArrayList<>(current));
        return true;
    }

    /**
     * Removes the object at location from the store; the results then no longer hold it. Needs a
     * write transaction.
     */
    public void deleteFromRealm(int location) {
        store.checkWrite();
        store.delete(Collections.singletonList(rows().get(location)));
    }
}
