// Stand-in for Realm's io.realm.Sort: the direction of a sort in the in-memory store.
package io.realm;

/**
 * Sort direction. Nulls come first when ascending and last when descending.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
