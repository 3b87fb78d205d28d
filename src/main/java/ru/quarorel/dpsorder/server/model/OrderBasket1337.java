/*
 * Basket entry whose camelCase fields are bound to the cooking_option_id and ingrs JSON keys.
 * cookingOptionId is boxed, so it can stay null when no option is set.
 */
package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderBasket1337 {

    public OrderBasket1337() {}
    public int id;
    public int count;

    @SerializedName("cooking_option_id")
    public Integer cookingOptionId;
    @SerializedName("ingrs")
    public List<OrderIngrs> ingredients = new ArrayList<>();

    public static class OrderIngrs{
        /**
         * An ingredient created from its id always starts with a count of 1.
         */
        public OrderIngrs(int id) {
            this.id = id;
            this.count = 1;
        }
        public int count;
        public int id;
    }
}
