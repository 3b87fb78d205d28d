package ru.quarorel.dpsorder.model.menuRealm;

import io.realm.RealmObject;

/**
 * The stamps of the last menu and promotion download, kept in Realm. RealmManager keeps a single
 * row and reads the first one, so there is no primary key.
 */
public class LastTimeUpdateRealm extends RealmObject {

    private String menuLastTime;
    private String promoLastTime;

    public String getMenuLastTime() {
        return menuLastTime;
    }

    public void setMenuLastTime(String menuLastTime) {
        this.menuLastTime = menuLastTime;
    }

    public String getPromoLastTime() {
        return promoLastTime;
    }

    public void setPromoLastTime(String promoLastTime) {
        this.promoLastTime = promoLastTime;
    }
}
