package ru.quarorel.dpsorder.model.brand;

import androidx.annotation.NonNull;

import io.realm.RealmObject;

import ru.quarorel.dpsorder.server.model.Brand;

/**
 * The stored form of a brand's Brand.PromoCount. It has no id of its own and is cleared with the
 * brands.
 */
public class PromoCountRealm extends RealmObject {

    private int events;
    private int actions;
    private String events_title;
    private String action_title;

    @NonNull
    static PromoCountRealm getRealmObject(@NonNull Brand.PromoCount promoCount) {
        PromoCountRealm r = new PromoCountRealm();
        r.events = promoCount.events;
        r.actions = promoCount.actions;
        r.events_title = promoCount.events_title;
        r.action_title = promoCount.action_title;
        return r;
    }

    public int getEvents() {
        return events;
    }

    public int getActions() {
        return actions;
    }

    public String getEvents_title() {
        return events_title;
    }

    public String getAction_title() {
        return action_title;
    }
}
