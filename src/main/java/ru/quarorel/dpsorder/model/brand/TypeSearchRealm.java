package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import ru.quarorel.dpsorder.server.model.TypeSearch;

/**
 * The stored form of a brand's TypeSearch. Its name is its key: brands share types, and types
 * are not cleared with the brands, so saving again reuses them.
 */
public class TypeSearchRealm extends RealmObject {

    @PrimaryKey
    private String name;

    @NonNull
    static TypeSearchRealm getRealmObject(@NonNull TypeSearch type) {
        TypeSearchRealm r = new TypeSearchRealm();
        r.name = type.name;
        return r;
    }

    public String getName() {
        return name;
    }
}
