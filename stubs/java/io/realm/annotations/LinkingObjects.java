// Stand-in for Realm's io.realm.annotations.LinkingObjects: a backlink field filled by the store.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code RealmResults<Owner>} field that holds every stored Owner whose field named by
 * {@link #value()} (a link or a list) points to this object. Only stored objects have it filled;
 * it is not stored or copied itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    /**
     * Name of the owner's field that points to this object.
     */
    String value();
}
