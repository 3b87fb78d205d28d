// Stand-in for Realm's io.realm.annotations.PrimaryKey: marks the field that identifies a stored
// object, so insertOrUpdate and copyToRealmOrUpdate overwrite the stored object with that key.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field holding the object's key. At most one field of a class carries it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
