package ru.quarorel.dpsorder.model;

import java.io.Serializable;

/**
 * A menu entry of a brand (for example a PDF menu): Gson fills it from the server, and Brand,
 * which is Serializable, holds a list of them.
 */
public class BrandItemModel implements Serializable {

    public int id;
    public String name;
    public String type;
    public String link;
    public String menu_file;
    public int order_by;
}
