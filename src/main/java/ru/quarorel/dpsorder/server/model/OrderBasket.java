/*
 * Basket entry for an order, holding an item id and count, a cooking option id and a list of
 * ingredient counts that starts empty.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.ArrayList;

public class OrderBasket {

    public OrderBasket() {}
    public int id;
    public int count;
    public int cooking_option_id;

    public ArrayList<OrderIngrs> ingrs = new ArrayList<>();

    public static class OrderIngrs{
        public OrderIngrs() {}
        public int count;
        public int id;
    }
}
