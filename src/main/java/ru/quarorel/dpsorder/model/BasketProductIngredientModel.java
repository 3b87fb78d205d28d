package ru.quarorel.dpsorder.model;

import androidx.annotation.Nullable;

/**
 * An ingredient added to a basket line. The price is taken from the menu when the ingredient is
 * added, so the line keeps the price the user saw. Two ingredients are equal when their ids are.
 */
public class BasketProductIngredientModel {

    private final int id;
    /**
     * Price in whole units (priceKop / 100.0). Null when the menu gave no price.
     */
    @Nullable
    private final Double price;

    public BasketProductIngredientModel(int id, @Nullable Double price) {
        this.id = id;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    @Nullable
    public Double getPrice() {
        return price;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BasketProductIngredientModel))
            return false;

        return id == ((BasketProductIngredientModel) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
