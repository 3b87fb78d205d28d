package ru.quarorel.dpsorder.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.analytics.ecommerce.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;

/**
 * One line of the basket: a dish with its option (size), cooking option and added ingredients,
 * how many pieces of it there are and the unit price the basket gave it.
 *
 * Two lines are equal when they hold the same dish, option, promotion flag, ingredients (in any
 * order), cooking option and size. Count and price are left out, because equal lines are merged
 * by adding their counts and lines are used as map keys while being repriced.
 */
public class BasketProductModel {

    private int menuItemId;
    @Nullable
    private Integer menuItemOptionId;
    @Nullable
    private Integer cookingOptionId;
    /**
     * The size key of the option, i.e. its name ("default", "small", "small_half", ...). It
     * follows menuItemOptionId.
     */
    @Nullable
    private String size;
    private boolean promotion;
    private int count;
    /**
     * Unit price without ingredients, set by the basket when it prices its lines. Null until
     * then.
     */
    @Nullable
    private Double price;
    private List<BasketProductIngredientModel> ingredients = new ArrayList<>();

    /**
     * A line of no pieces of the dish, with the dish's default option (the one named "default",
     * otherwise the first one) when the menu has one.
     */
    public BasketProductModel(int menuItemId) {
        this.menuItemId = menuItemId;

        MenuItemOptions1337 defaultOption = RealmManager.getInstance().getMenuItemDefaultOptionByDish(menuItemId);
        if (defaultOption != null) {
            menuItemOptionId = defaultOption.getId();
            size = defaultOption.getName();
        }
    }

    /**
     * A copy with its own ingredient list, so changing the copy leaves the original as it was.
     */
    public BasketProductModel(@NonNull BasketProductModel other) {
        menuItemId = other.menuItemId;
        menuItemOptionId = other.menuItemOptionId;
        cookingOptionId = other.cookingOptionId;
        size = other.size;
        promotion = other.promotion;
        count = other.count;
        price = other.price;
        ingredients = new ArrayList<>(other.ingredients);
    }

    public int getMenuItemId() {
        return menuItemId;
    }

    @Nullable
    public Integer getMenuItemOptionId() {
        return menuItemOptionId;
    }

    /**
     * Sets the option and takes the size from its name. A null or unknown option leaves no size.
     */
    public void setMenuItemOptionId(@Nullable Integer menuItemOptionId) {
        this.menuItemOptionId = menuItemOptionId;

        MenuItemOptions1337 option = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
        size = option != null ? option.getName() : null;
    }

    @Nullable
    public Integer getCookingOptionId() {
        return cookingOptionId;
    }

    public void setCookingOptionId(@Nullable Integer cookingOptionId) {
        this.cookingOptionId = cookingOptionId;
    }

    @Nullable
    public String getSize() {
        return size;
    }

    public boolean isPromotion() {
        return promotion;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Adds pieces; a negative value takes them away.
     */
    public void add(int count) {
        this.count += count;
    }

    /**
     * Takes pieces away, never below zero.
     */
    public void remove(int count) {
        this.count = Math.max(0, this.count - count);
    }

    @Nullable
    public Double getPrice() {
        return price;
    }

    public void setPrice(@Nullable Double price) {
        this.price = price;
    }

    /**
     * The added ingredients, one entry per piece of ingredient, in the order they were added.
     */
    @NonNull
    public List<BasketProductIngredientModel> getIngredientsIds() {
        return ingredients;
    }

    /**
     * Returns the added ingredient with this id, or null when it is not added.
     */
    @Nullable
    public BasketProductIngredientModel getIngredient(int ingredientId) {
        for (BasketProductIngredientModel ingredient : ingredients) {
            if (ingredient.getId() == ingredientId)
                return ingredient;
        }

        return null;
    }

    /**
     * Adds the ingredient with its current menu price. An ingredient missing from the menu is
     * still added, without a price.
     */
    public void addIngredientId(int ingredientId) {
        MenuItemIngredient1337 ingredient = RealmManager.getInstance().getMenuItemIngredient(ingredientId);
        ingredients.add(new BasketProductIngredientModel(ingredientId, ingredient != null ? ingredient.getPrice() : null));
    }

    /**
     * Removes one piece of the ingredient, if it is added.
     */
    public void removeIngredientId(int ingredientId) {
        BasketProductIngredientModel ingredient = getIngredient(ingredientId);
        if (ingredient != null)
            ingredients.remove(ingredient);
    }

    /**
     * Price of the chosen option in whole units, or null when there is no option or it has no
     * price.
     */
    @Nullable
    public Double getOptionPrice() {
        MenuItemOptions1337 option = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
        return option != null ? option.getPrice() : null;
    }

    /**
     * Option price plus the added ingredients, for one piece and without promotions. Null when
     * the option has no price.
     */
    @Nullable
    public Double getPriceWithIngredients() {
        Double optionPrice = getOptionPrice();
        if (optionPrice == null)
            return null;

        return optionPrice + getIngredientsPrice();
    }

    /**
     * The unit price the basket set (promotions included) plus the added ingredients, for one
     * piece. Before the basket has priced the line the option price stands in for it. Null when
     * neither is known.
     */
    @Nullable
    public Double getTotalWithPromotions() {
        Double unitPrice = price != null ? price : getOptionPrice();
        if (unitPrice == null)
            return null;

        return unitPrice + getIngredientsPrice();
    }

    /**
     * Calorie text of the chosen option, otherwise of the dish. Null when neither has one.
     */
    @Nullable
    public String getCalorie() {
        MenuItemOptions1337 option = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
        if (option != null && option.getCalorie() != null && !option.getCalorie().isEmpty())
            return option.getCalorie();

        MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(menuItemId);
        return menuItem != null ? menuItem.getCalorie() : null;
    }

    /**
     * The line as an analytics product: dish id and name, its category, the option as variant,
     * the unit price and the number of pieces.
     */
    public Product getProduct() {
        Product product = new Product();
        product.setId(String.valueOf(menuItemId));

        MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(menuItemId);
        if (menuItem != null)
            product.setName(menuItem.getName());

        MenuCategory1337 category = RealmManager.getInstance().getMenuCategoryByDish(menuItemId);
        if (category != null)
            product.setCategory(category.getName());

        MenuItemOptions1337 option = RealmManager.getInstance().getMenuItemOption(menuItemOptionId);
        if (option != null)
            product.setVariant(option.getDescription() != null ? option.getDescription() : option.getName());

        Double unitPrice = getTotalWithPromotions();
        if (unitPrice != null)
            product.setPrice(unitPrice);

        product.setQuantity(count);

        return product;
    }

    // сумма цен добавленных ингредиентов; ингредиент без цены считается бесплатным
    private double getIngredientsPrice() {
        double sum = 0.0;
        for (BasketProductIngredientModel ingredient : ingredients) {
            if (ingredient.getPrice() != null)
                sum += ingredient.getPrice();
        }

        return sum;
    }

    // ингредиенты как отсортированный массив идентификаторов: порядок добавления не важен
    private static int[] ingredientIds(@NonNull List<BasketProductIngredientModel> ingredients) {
        int[] ids = new int[ingredients.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = ingredients.get(i).getId();
        Arrays.sort(ids);

        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BasketProductModel))
            return false;

        BasketProductModel other = (BasketProductModel) o;
        return menuItemId == other.menuItemId
                && promotion == other.promotion
                && Objects.equals(menuItemOptionId, other.menuItemOptionId)
                && Objects.equals(cookingOptionId, other.cookingOptionId)
                && Objects.equals(size, other.size)
                && Arrays.equals(ingredientIds(ingredients), ingredientIds(other.ingredients));
    }

    @Override
    public int hashCode() {
        return Objects.hash(menuItemId, promotion, menuItemOptionId, cookingOptionId, size,
                Arrays.hashCode(ingredientIds(ingredients)));
    }

    /**
     * A filter over basket lines. Every criterion left null matches any value, so
     * {@code new Builder().menuItem(5).promotion(false).all(lines)} gives every plain line of
     * dish 5 whatever its option, ingredients or cooking option.
     */
    public static class Builder {

        @Nullable
        private Integer menuItemId;
        @Nullable
        private Integer menuItemOptionId;
        @Nullable
        private Boolean promotion;
        @Nullable
        private List<BasketProductIngredientModel> ingredients;
        @Nullable
        private Integer cookingOptionId;
        @Nullable
        private String size;

        public Builder menuItem(@Nullable Integer menuItemId) {
            this.menuItemId = menuItemId;
            return this;
        }

        public Builder menuItemOption(@Nullable Integer menuItemOptionId) {
            this.menuItemOptionId = menuItemOptionId;
            return this;
        }

        public Builder promotion(@Nullable Boolean promotion) {
            this.promotion = promotion;
            return this;
        }

        /**
         * A list matches lines with exactly these ingredients, in any order; an empty list
         * matches lines without ingredients.
         */
        public Builder ingredients(@Nullable List<BasketProductIngredientModel> ingredients) {
            this.ingredients = ingredients;
            return this;
        }

        public Builder cookingOption(@Nullable Integer cookingOptionId) {
            this.cookingOptionId = cookingOptionId;
            return this;
        }

        public Builder size(@Nullable String size) {
            this.size = size;
            return this;
        }

        /**
         * The lines that meet every criterion set, in list order.
         */
        @NonNull
        public List<BasketProductModel> all(@NonNull List<BasketProductModel> products) {
            List<BasketProductModel> result = new ArrayList<>();
            for (BasketProductModel product : products) {
                if (product != null && matches(product))
                    result.add(product);
            }

            return result;
        }

        private boolean matches(@NonNull BasketProductModel product) {
            if (menuItemId != null && menuItemId != product.menuItemId)
                return false;
            if (menuItemOptionId != null && !menuItemOptionId.equals(product.menuItemOptionId))
                return false;
            if (promotion != null && promotion != product.promotion)
                return false;
            if (ingredients != null && !Arrays.equals(ingredientIds(ingredients), ingredientIds(product.ingredients)))
                return false;
            if (cookingOptionId != null && !cookingOptionId.equals(product.cookingOptionId))
                return false;

            return size == null || size.equals(product.size);
        }
    }
}
