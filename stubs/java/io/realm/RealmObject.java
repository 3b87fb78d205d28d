// Stand-in for Realm's io.realm.RealmObject: the base class of stored model classes, backed by the
// in-memory store in RealmStore.
package io.realm;

/**
 * Base class of the model classes kept in the store. An object that a query or a copyToRealm call
 * returned is the stored object itself ("managed"); one built with new or by Gson is not.
 */
public abstract class RealmObject {

    /**
     * The store that manages this object, or null. Transient, so Gson and serialization skip it.
     */
    transient RealmStore realm$store;

    /**
     * Removes this stored object. Links to it become null and lists drop it. Needs an open write
     * transaction.
     *
     * @throws IllegalArgumentException if the object is not managed
     * @throws IllegalStateException outside a write transaction, or if it was already removed
     */
    public final void deleteFromRealm() {
        RealmStore store = realm$store;
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.checkWrite();
        if (!store.isStored(this)) {
            throw new IllegalStateException("Object malformed: missing object in Realm. It may have been deleted.");
        }
        store.delete(java.util.Collections.singletonList(this));
    }
}
