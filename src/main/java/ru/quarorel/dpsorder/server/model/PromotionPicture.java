package ru.quarorel.dpsorder.server.model;

import io.realm.RealmObject;

/**
 * A picture of a promotion. src is a full URL, loaded as it is.
 */
public class PromotionPicture extends RealmObject {

    private String src;

    public String getSrc() {
        return src;
    }
}
