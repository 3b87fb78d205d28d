package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import ru.quarorel.dpsorder.server.model.City;

/**
 * The stored form of a restaurant's City. Stored by id: cities are shared by restaurants and are
 * not cleared with the brands, so saving again updates them in place.
 */
public class CityRealm extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String brand;

    @NonNull
    static CityRealm getRealmObject(@NonNull City city) {
        CityRealm r = new CityRealm();
        r.id = city.id;
        r.name = city.name;
        r.brand = city.brand;
        return r;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }
}
