// Stand-in for Realm's io.realm.Realm: the app's local database, kept in memory by RealmStore
// because Realm's native library cannot load on the JVM.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A handle on the store, one per thread: getDefaultInstance returns the calling thread's handle
 * and counts the calls, close counts them back down. Writes need a write transaction, which only
 * one thread holds at a time; cancelling it undoes its writes.
 *
 * <p>The store lives in memory for as long as the process runs. {@link #init(Context)}, which the
 * application calls once as it starts, opens a new, empty store.
 */
public class Realm {

    /** Code run inside a write transaction by {@link #executeTransaction(Transaction)}. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile RealmStore currentStore;
    private static volatile RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> THREAD_INSTANCE = new ThreadLocal<>();

    private final RealmStore store;
    private final Thread thread;
    private int references;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmStore store) {
        this.store = store;
        this.thread = Thread.currentThread();
    }

    /**
     * Opens a new, empty store and sets a default configuration.
     *
     * @throws IllegalArgumentException if context is null
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        currentStore = new RealmStore();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static boolean isInitialised() {
        return currentStore != null;
    }

    /**
     * @throws IllegalArgumentException if configuration is null
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * The calling thread's handle on the store; each call must be matched by a {@link #close()}.
     *
     * @throws IllegalStateException if {@link #init(Context)} has not run
     */
    public static Realm getDefaultInstance() {
        RealmStore store = currentStore;
        if (store == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm realm = THREAD_INSTANCE.get();
        if (realm == null || realm.closed || realm.store != store) {
            realm = new Realm(store);
            THREAD_INSTANCE.set(realm);
        }
        realm.references++;
        return realm;
    }

    /**
     * Gives back one reference. With the last one the handle closes, and an open write
     * transaction is cancelled.
     */
    public void close() {
        checkThread();
        if (closed) {
            return;
        }
        if (--references > 0) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        if (THREAD_INSTANCE.get() == this) {
            THREAD_INSTANCE.remove();
        }
    }

    /**
     * Runs transaction inside a write transaction and commits it. If it throws, the transaction
     * is cancelled (its writes undone) and the exception goes on to the caller.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /**
     * Starts a write transaction, waiting while another thread has one open.
     *
     * @throws IllegalStateException if this handle already has one open
     */
    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        try {
            store.begin();
        } catch (RuntimeException e) {
            store.writeLock.unlock();
            throw e;
        }
        inTransaction = true;
    }

    /**
     * Keeps the writes of the open transaction.
     *
     * @throws IllegalStateException without an open transaction
     */
    public void commitTransaction() {
        checkInTransaction();
        try {
            store.commit();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    /**
     * Undoes the writes of the open transaction.
     *
     * @throws IllegalStateException without an open transaction
     */
    public void cancelTransaction() {
        checkInTransaction();
        try {
            store.rollback();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        checkOpen();
        return inTransaction;
    }

    /** A query over the stored objects of the class. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Stores a copy of object, overwriting a stored object with the same primary key (also for
     * the objects and lists it holds). The object itself stays unmanaged.
     *
     * @throws IllegalArgumentException if object is null
     */
    public void insertOrUpdate(RealmObject object) {
        checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        store.save(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * {@link #insertOrUpdate(RealmObject)} for each object, in order.
     *
     * @throws IllegalArgumentException if objects or one of them is null
     */
    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        checkWrite();
        if (objects == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (RealmObject object : objects) {
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
            }
            store.save(object, true, done);
        }
    }

    /**
     * Stores a copy of object and returns the stored object. An object already stored is
     * returned as it is.
     *
     * @throws IllegalArgumentException if object is null, or its primary key (or that of an
     *                                  object it holds) is already stored
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) store.save(object, false, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Like {@link #insertOrUpdate(RealmObject)}, returning the stored object.
     *
     * @throws IllegalArgumentException if object is null or its class has no primary key
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite();
        checkUpdatable(object);
        return (E) store.save(object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * {@link #copyToRealmOrUpdate(RealmObject)} for each object, returning the stored objects in
     * the same order. A null iterable gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkWrite();
        List<E> stored = new ArrayList<>();
        if (objects == null) {
            return stored;
        }
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (E object : objects) {
            checkUpdatable(object);
            stored.add((E) store.save(object, true, done));
        }
        return stored;
    }

    /**
     * A deep, unmanaged copy of a stored object: later changes to either do not reach the other.
     *
     * @throws IllegalArgumentException if object is not a stored object
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        checkStored(object);
        return (E) store.copyOut(object, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * Unmanaged deep copies of stored objects, in order. An object met twice is copied once.
     *
     * @throws IllegalArgumentException if realmObjects is null or holds an object that is not
     *                                  stored
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        if (realmObjects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        List<E> copies = new ArrayList<>();
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (E object : realmObjects) {
            checkStored(object);
            copies.add((E) store.copyOut(object, done));
        }
        return copies;
    }

    /** Removes every stored object of the class. Needs a write transaction. */
    public void delete(Class<? extends RealmObject> clazz) {
        checkWrite();
        store.deleteAll(clazz);
    }

    private void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be "
                    + "accessed on the thread they were created.");
        }
    }

    private void checkOpen() {
        checkThread();
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void checkWrite() {
        checkInTransaction();
    }

    private void checkUpdatable(RealmObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (!RealmStore.hasPrimaryKey(object.getClass())) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
    }

    private void checkStored(RealmObject object) {
        if (object == null || !store.isStored(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }
}
