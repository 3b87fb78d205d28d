/*
 * Copies one menu entry of a brand from its Gson model into a Realm object, field by field.
 * BrandRealm.getRealmObject calls the factory for each non-null entry and links the results into
 * its menu_items list. The getters read the stored values back.
 */
package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import ru.quarorel.dpsorder.model.BrandItemModel;

/**
 * The stored form of a brand's menu entry (BrandItemModel).
 */
public class BrandItemModelRealm extends RealmObject {

    /**
     * The entry id is the primary key, so entries with the same id in one brand or across brands
     * become one stored row when saved with copyToRealmOrUpdate.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String type;
    private String link;
    private String menu_file;
    private int order_by;

    /**
     * Package-private, so only code in this package, such as BrandRealm, builds these. The result
     * is unmanaged and keeps no reference to the model.
     */
    @NonNull
    static BrandItemModelRealm getRealmObject(@NonNull BrandItemModel model) {
        BrandItemModelRealm r = new BrandItemModelRealm();
        r.id = model.id;
        r.name = model.name;
        r.type = model.type;
        r.link = model.link;
        r.menu_file = model.menu_file;
        r.order_by = model.order_by;
        return r;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getMenu_file() {
        return menu_file;
    }

    public int getOrder_by() {
        return order_by;
    }
}
