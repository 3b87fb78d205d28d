/*
 * Keeps one shared basket of dish entries plus the applied promotion, prices those entries and the
 * order total, and pushes the total to registered text views and menu items. Adding or removing
 * dishes or promotions either rebuilds the product list through updatePromotionProducts or
 * reprices it through refreshProductsPrices. Repricing sets each entry's price and the order-level
 * sum or percent discount, and getTotal reads those prices and discounts back. Most mutations end
 * with refreshTexts so registered views show the new total. Promotions, dishes, conditions and
 * past orders are read through RealmManager, and getJsonOrder1337 turns the non-promotional
 * entries into a JSON array of ordered items.
 */
package ru.quarorel.dpsorder.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.HistoryIngredient;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.server.model.OrderBasket1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.server.model.PromotionConditions;
import ru.quarorel.dpsorder.server.model.PromotionPrice;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Utils;

public class BasketModel1337 {

    /**
     * Created lazily by getInstance; methods here also reach their own state through
     * getInstance(), which returns this same object once it exists.
     */
    private static BasketModel1337 mInstance = null;

    public String userComment = "";
    public String userPhone = "";
    public String userName = "";
    public String userCutlery = "";
    /**
     * Basket entries in display order; sortProducts keeps them by ascending price, and case 6 of
     * refreshProductsPrices scans forward from each entry in this order when gathering sets.
     * updatePromotionProducts and removeDuplicateProducts1337 replace the list object rather than
     * editing it, so a reference taken earlier from getProducts1337 may no longer be the basket's
     * list.
     */
    private List<BasketProductModel> products1337 = new ArrayList<>();
    /**
     * Promotions applied to the basket; addPromotion replaces an existing different promotion, and
     * getPromotion returns whichever element the set yields first.
     */
    private Set<BasketPromotionModel> promotions1337 = new HashSet<>();

    // Held weakly, so the views of closed screens are let go with their screens.
    private Set<MenuItem> menus = Collections.newSetFromMap(new WeakHashMap<MenuItem, Boolean>());
    private Set<TextView> texts = Collections.newSetFromMap(new WeakHashMap<TextView, Boolean>());
    /**
     * How many units of each entry are already counted into fixed-price sets by case 6 of
     * refreshProductsPrices; absent keys read as 0 through getCountForFixPriceDish.
     */
    private Map<BasketProductModel, Integer> fixPriceDishes = new HashMap<>();
    /**
     * Amount taken off the whole order in getTotal before the percent discount; null means none,
     * and non-positive values take nothing off there.
     */
    private Double sumDiscount = null;
    /**
     * Percent taken off the order in getTotal after the sum discount; null means none.
     */
    private Integer percentDiscount = null;

    /**
     * Creates the basket on the first call and returns the same instance on every later one.
     */
    public static BasketModel1337 getInstance() {
        if (mInstance == null)
            mInstance = new BasketModel1337();

        return mInstance;
    }

    /**
     * Linear search of the applied promotions by id.
     */
    public boolean hasPromotion(int promoId) {
        for (BasketPromotionModel promo: promotions1337) {
            if (promo.getPromotionId() == promoId)
                return true;
        }

        return false;
    }

    /**
     * Returns the first promotion the set iterates to, or null when none is applied;
     * refreshProductsPrices prices against only this one.
     */
    public BasketPromotionModel getPromotion() {
        for (BasketPromotionModel promo: promotions1337)
            return promo;

        return null;
    }

    /**
     * Returns the live set, so changes made by callers act directly on the basket's promotions
     * without any repricing or view refresh.
     */
    @NonNull
    public Set<BasketPromotionModel> getPromotions() {
        return promotions1337;
    }

    // возвращает список блюд в корзине
    @NonNull
    public List<BasketProductModel> getProducts1337() {
        // Merges equal non-promotional entries before handing out the list, so callers see one
        // entry per distinct dish with the summed count.
        removeDuplicateProducts1337();
        return products1337;
    }

    public void checkPromotionAvailability() {
        // Collects the unavailable promotions first and removes them afterwards, because
        // removePromotion changes promotions1337 and changing a HashSet while looping over it
        // breaks the iteration.
        List<BasketPromotionModel> tmpPromotions = new ArrayList<>();

        for (BasketPromotionModel promo: promotions1337) {
            Promotion1337 promotionModel = RealmManager.getInstance().getPromotion(promo.getPromotionId());
            if (!Utils.isAvailable(promotionModel, Utils.CheckAvailabilityLocation.ALL))
                tmpPromotions.add(promo);
        }

        for (BasketPromotionModel promo: tmpPromotions)
            removePromotion(promo);
    }

    // удаляет промоакцию (найдя её объект)
    public void removePromotion(int promoId) {
        // имеем ли мы такую промоакцию в корзине
        for (BasketPromotionModel promo: promotions1337)
            if (promo.getPromotionId() == promoId)
                removePromotion(promo);
    }

    // отклоняет промоакцию из корзины
    public void removePromotion(BasketPromotionModel promotion) {
        // удаляем промоакцию из корзины
        promotions1337.remove(promotion);
        // Clears both order discounts and the fixed-price counts before rebuilding, because
        // updatePromotionProducts resets only the sum discount; a percent left from the removed
        // promotion would otherwise still reduce getTotal.
        Utils.basketHideDiscount();
        getInstance().setPercentDiscount(null);
        getInstance().setSumDiscount(null);
        getInstance().clearFixPriceDish();

        // Rebuilding drops the removed promotion's dishes from products1337 and reprices what
        // remains.
        updatePromotionProducts();
        Utils.basketItemAdd();
        refreshTexts();
    }

    // удаляет одноразовые промоакции из базы
    public void removeOneTimePromotions(@NonNull Set<BasketPromotionModel> promoIds) {
        // Only deletes these promotions from storage by id; the basket's own promotion set and
        // prices are left unchanged.
        for (BasketPromotionModel promo: promoIds) {
            RealmManager.getInstance().removeOneTimePromotion(promo.getPromotionId());
        }
    }

    public BasketProductModel buildDish(@NonNull PromotionPrice promoDish) {
        // Builds one promotional entry of count 1 for a promotion dish, with its item, option and
        // cooking option; the promotion flag keeps it out of duplicate merging and out of
        // getJsonOrder1337.
        BasketProductModel product = new BasketProductModel(promoDish.getItem());
        product.setMenuItemOptionId(promoDish.getItemOption());
        product.setCookingOptionId(promoDish.getCookingOption());
        product.setPromotion(true);
        product.setCount(1);

        return product;
    }

    // добавляет промоакцию по идентификатору, беря список блюд акции из базы
    public void addPromotion(@NonNull Context context, int idPromotion) {
        // Does nothing when the id is not in storage; otherwise applies the promotion with its own
        // dish list.
        Promotion1337 promotionModel = RealmManager.getInstance().getPromotion(idPromotion);
        if (promotionModel != null)
            addPromotion(context, idPromotion, promotionModel.getPromoDishes());
    }

    // добавляет промоакцию с заданным списком блюд
    public void addPromotion(@NonNull Context context, int idPromotion, @NonNull List<PromotionPrice> dishes) {
        // One entry is built per promotion dish, so a dish listed twice yields two separate
        // count-1 entries.
        List<BasketProductModel> promotionProducts = new ArrayList<>();

        // строим блюда акции
        for (PromotionPrice promoDish: dishes) {
            BasketProductModel product = buildDish(promoDish);
            promotionProducts.add(product);
        }
        // проверяем а на месте ли у нас промоакция, если одна и такая же - перезаполняем
        // если пришла другая промоакция - затираем старую и ложим новую
        boolean foundPromotion = false;
        // Only the first element is examined before the break: a matching id gets its dishes
        // refilled, a different promotion is removed, and either way the loop stops right after
        // the change, so the set is not iterated again after being modified.
        for (BasketPromotionModel promo: promotions1337) {
            if (promo.getPromotionId() == idPromotion) {
                promo.clearDishes();
                promo.addDishes(promotionProducts);
                foundPromotion = true;
            }
            else
                removePromotion(promo);

            break;
        }

        // Reached when the basket had no promotion or its promotion was just removed, so the new
        // promotion is added fresh.
        if (!foundPromotion) {
            // применяем промоакцию
            BasketPromotionModel newPromotion = new BasketPromotionModel(idPromotion);
            newPromotion.addDishes(promotionProducts);
            promotions1337.add(newPromotion);
        }

        // Merges the promotion dishes into products1337 and reprices before the views are
        // refreshed, so the shown total includes the new promotion's prices and discounts.
        updatePromotionProducts();
        Utils.basketItemAdd();
        refreshTexts();
    }

    /**
     * Rebuilds products1337 as the non-promotional entries plus every applied promotion's selected
     * dishes, then prices them. Example: entries pizza and promo drink, with a promotion whose
     * selected dishes are promo dessert, become pizza and promo dessert before sorting.
     */
    private void updatePromotionProducts() {
        List<BasketProductModel> tempProducts = new ArrayList<>();

        for (BasketProductModel p: products1337)
            if (!p.isPromotion())
                tempProducts.add(p);

        products1337 = tempProducts;

        // пихаем скинутые акциями блюда в список блюд
        for (BasketPromotionModel promotion: promotions1337) {
            products1337.addAll(promotion.getSelectedDishes());
        }

        // Resets the sum discount and fixed-price counts so refreshProductsPrices computes them
        // afresh and a sum set by an earlier pass does not carry over when the current promotion
        // sets none.
        setSumDiscount(null);
        clearFixPriceDish();

        // Sorting happens before repricing, so the order follows the prices the entries held
        // before this call.
        sortProducts();
        refreshProductsPrices();
        removeDuplicateProducts1337();
    }

    /**
     * Folds each non-promotional entry into an earlier equal one by adding its count, e.g. pizza
     * x2, drink x1, pizza x1 becomes pizza x3, drink x1; a promotional entry is appended as its
     * own item even when an equal one is already present.
     */
    private void removeDuplicateProducts1337() {
        List<BasketProductModel> tempProducts = new ArrayList<>();
        for (BasketProductModel newProduct: products1337) {
            if ((tempProducts.contains(newProduct) && !newProduct.isPromotion())) {
                int index = tempProducts.indexOf(newProduct);
                BasketProductModel oldProduct = tempProducts.get(index);
                oldProduct.add(newProduct.getCount());
            }
            else
                tempProducts.add(newProduct);
        }
        products1337 = tempProducts;
    }

    // добавляет блюдо в корзину
    public void addProduct1337(BasketProductModel inputProduct) {
        // Works on a new model built from the input, so count changes made to basket entries act
        // on that model or on an existing entry, not on inputProduct.
        BasketProductModel product = new BasketProductModel(inputProduct);

        // проверим чтобы у объекта был опшн
        if (product.getMenuItemOptionId() == null) {
            // Without an option id the dish gets its default option from storage; the option id is
            // what getJsonOrder1337 sends as the item id. If storage has no default the id stays
            // null.
            MenuItemOptions1337 menuItemOptions = RealmManager.getInstance().getMenuItemDefaultOptionByDish(product.getMenuItemId());
            if (menuItemOptions != null) {
                product.setMenuItemOptionId(menuItemOptions.getId());
            }
        }

        // если уже добавлено это блюдо с этим набором ингредиентов
        if (products1337.contains(product)) {
            // An equal entry already present absorbs the added count instead of a second entry
            // being appended.
            BasketProductModel target = products1337.get(products1337.indexOf(product));
            target.add(product.getCount());
        }
        else
            products1337.add(product);

        // Rebuilds with promotion dishes and reprices first, so views are refreshed from current
        // prices.
        updatePromotionProducts();
        refreshTexts();
    }

    // расставляет блюда в корзине по возрастанию цены
    public void sortProducts() {
        // Ascending by price, with null entries and entries without a price pushed to the end;
        // e.g. prices 300, null, 150 sort to 150, 300, null.
        Collections.sort(products1337, new Comparator<BasketProductModel>() {
            @Override
            public int compare(BasketProductModel p1, BasketProductModel p2) {
                if (p1 == null)
                    return 1;
                if (p2 == null)
                    return -1;

                Double p1price = p1.getPrice();
                Double p2price = p2.getPrice();

                if (p1price == null)
                    return 1;

                if (p2price == null)
                    return -1;

                return Double.compare(p1price, p2price);
            }
        });
    }

    // удаляет одно блюдо
    public void removeProduct1337(@NonNull BasketProductModel product) {
        removeProduct1337(product, 1);
    }

    // удаляет n шт, если есть, блюд
    public void removeProduct1337(@NonNull BasketProductModel inputProduct, int count) {
        // Acts only on the first entry equal to inputProduct; removing through the iterator is
        // what lets the entry be dropped during the loop.
        Iterator<BasketProductModel> iterator = products1337.iterator();
        while (iterator.hasNext()) {
            BasketProductModel product = iterator.next();
            if (!inputProduct.equals(product))
                continue;

            // если в корзине больше, чем нужно удалить, уменьшаем количество, иначе убираем позицию целиком
            if (product.getCount() > count)
                product.remove(count);
            else
                iterator.remove();

            // мы нашли элемент и можем перестать искать
            break;
        }

        // After contents change, promotions that Utils.isAvailable now rejects are removed and
        // prices recomputed before views refresh. Example: removing 1 from an entry of count 3
        // leaves count 2; removing 3 drops the whole entry.
        getInstance().checkPromotionAvailability();
        refreshProductsPrices();
        refreshTexts();
    }

    // удаляет целиком все блюда
    public void removeProductFully1337(@NonNull BasketProductModel product) {
        // Passes the argument's own count, so the matching basket entry is removed whole when its
        // count is not above that.
        removeProduct1337(product, product.getCount());
    }

    public void removeIngredient(@NonNull BasketProductModel inputProduct, int ingredientId) {
        // Removes the ingredient from every entry equal to inputProduct, not just the first, then
        // rechecks promotions and prices as removal does.
        for (BasketProductModel bm : products1337) {
            if (bm.equals(inputProduct))
                bm.removeIngredientId(ingredientId);
        }

        getInstance().checkPromotionAvailability();
        refreshProductsPrices();
        refreshTexts();
    }

    // чистит корзину
    public void clearBasket1337() {
        // Empties dishes and promotions and drops both order discounts, then hides the discount
        // display and refreshes views.
        products1337.clear();
        promotions1337.clear();

        sumDiscount = null;
        percentDiscount = null;

        Utils.basketHideDiscount();
        refreshTexts();
    }

    // проверка на пустоту корзины
    public boolean isEmpty1337() {
        return Utils.isEmpty(products1337);
    }

    public List<BasketProductModel> findProducts(@Nullable Integer menuItemId, @Nullable Integer menuItemOptionId, @Nullable Boolean isPromotion, @Nullable List<BasketProductIngredientModel> ingredientIds, @Nullable Integer cookingId, @Nullable String size) {
        // Builds a BasketProductModel.Builder from the given fields and returns the entries its
        // all method matches in products1337 as it stands, without merging duplicates first.
        BasketProductModel.Builder filter = new BasketProductModel.Builder()
                .menuItem(menuItemId)
                .menuItemOption(menuItemOptionId)
                .promotion(isPromotion)
                .ingredients(ingredientIds)
                .cookingOption(cookingId)
                .size(size);

        return filter.all(products1337);
    }

    public List<BasketProductModel> findProductsByCategory(int categoryId) {
        return findProductsByCategory(categoryId, null);
    }

    public List<BasketProductModel> findProductsByCategory(int categoryId, @Nullable String size) {
        // Looks up each entry's category in storage and keeps entries in categoryId; a null size
        // matches any size, otherwise the size must be equal. Entries whose dish has no stored
        // category are skipped.
        List<BasketProductModel> targetProducts = new ArrayList<>();
        for (BasketProductModel targetProduct: products1337) {
            MenuCategory1337 productCategory = RealmManager.getInstance().getMenuCategoryByDish(targetProduct.getMenuItemId());
            if (productCategory != null)
                if ((size == null || size.equals(targetProduct.getSize()))
                        && productCategory.getId() == categoryId)
                    targetProducts.add(targetProduct);
        }

        return targetProducts;
    }

    public int getProductsCount1337() {
        // Sums counts over all entries, promotional ones included, so entries with counts 2 and 3
        // give 5.
        int productsCount = 0;

        for (BasketProductModel p: products1337)
            productsCount += p.getCount();

        return productsCount;
    }

    // получаем количество блюда именно с таким набором ингридиентов
    public int getProductCount1337(@NonNull BasketProductModel product) {
        // Delegates with every field of the given product, so only entries matching on all of them
        // are counted.
        return getProductCount1337(product.getMenuItemId(), product.getMenuItemOptionId(), product.isPromotion(), product.getIngredientsIds(), product.getCookingOptionId(), product.getSize());
    }

    // получаем количество блюда именно с таким набором ингридиентов
    public int getProductCount1337(@Nullable Integer menuItemId, @Nullable Integer menuItemOptionsId, @Nullable Boolean isPromotion, @Nullable List<BasketProductIngredientModel> ingredientIds, @Nullable Integer cookingId, @Nullable String size) {
        // Adds the counts of all matching entries; more than one can match because promotional
        // entries are never merged.
        int targetProductsCount = 0;

        List<BasketProductModel> targetProducts = findProducts(menuItemId, menuItemOptionsId, isPromotion, ingredientIds, cookingId, size);
        for (BasketProductModel targetProduct: targetProducts) {
            targetProductsCount += targetProduct.getCount();
        }

        return targetProductsCount;
    }

    // Проверка на корректность заказа кол-ва половинок пиццы
    @Nullable
    public String checkPizzaHalf() {
        // Returns null when the build turns the check off. Otherwise entries with size small_half
        // and default_half must each total an even count: 3 small and 2 default halves yield only
        // the small-half message with 3, and when both are odd the two messages are joined by a
        // newline.
        if (!BuildConfig.PIZZA_CHECK)
            return null;

        String result = "";
        int smallHalfs = 0;
        int largeHalfs = 0;

        for (BasketProductModel product: products1337) {
            if (product.getSize() == null)
                continue;

            if (product.getSize().equals("small_half"))
                smallHalfs+=product.getCount();

            if (product.getSize().equals("default_half"))
                largeHalfs+=product.getCount();
        }

        boolean smallHalfOk = (smallHalfs % 2 == 0);
        boolean largeHalfOk = (largeHalfs % 2 == 0);

        if (!smallHalfOk)
            result += MainApplication_.getInstance().getApplicationContext().getString(R.string.error_half_m, smallHalfs);
        if (!largeHalfOk)
            if (TextUtils.isEmpty(result))
                result += MainApplication_.getInstance().getApplicationContext().getString(R.string.error_half_l, largeHalfs);
            else
                result += "\n" + MainApplication_.getInstance().getApplicationContext().getString(R.string.error_half_l, largeHalfs);

        return smallHalfOk && largeHalfOk ? null : result;
    }

    // подсчет стоимости блюд
    public double getTotal() {
        return getTotal(0.0);
    }

    public double getTotal(@Nullable String additionalPrice) {
        // An empty or non-numeric extra amount adds nothing: "abc" gives the same as getTotal(),
        // while "50" adds 50.
        if (TextUtils.isEmpty(additionalPrice))
            return getTotal();
        else {
            try {
                double convertedUserTip = Double.parseDouble(additionalPrice);
                return getTotal(convertedUserTip);
            }
            catch (NumberFormatException e) {
                return getTotal();
            }
        }

    }

    public double getTotal(double additionalPrice) {
        // Sums each entry's getTotalWithPromotions price times its count, skipping entries without
        // a price, then takes off the sum discount, then the percent, then adds additionalPrice.
        // Example: items 1000, sum discount 100, percent 10, extra 50: 1000 - 100 = 900, 900 * 0.9
        // = 810, 810 + 50 = 860.
        double total = 0.0;
        for (BasketProductModel p: products1337) {
            Double price = p.getTotalWithPromotions();
            if (price != null)
                total += price * p.getCount();
        }

        if (sumDiscount != null) {
            // A negative sum discount counts as zero, and the result is floored at zero before the
            // percent step.
            total = total - (sumDiscount > 0 ? sumDiscount : 0);
            if (total < 0)
                total = 0;
        }

        if (percentDiscount != null) {
            // Dividing by 100.0 keeps the factor fractional; with integer 100, a 10 percent
            // discount would give (90 / 100) = 0 and wipe the total.
            total = total * ((100 - percentDiscount) / 100.0);
            if (total < 0)
                total = 0;
        }

        // The extra amount is added after every discount, so no discount reduces it.
        return total + additionalPrice;
    }

    // подсчет стоимости блюд без скидки на весь заказ
    public double getTotalWithoutDiscount(@Nullable String additionalPrice) {
        // Same item sum as getTotal, with per-item promotional prices, but without the order-level
        // sum and percent discounts; the extra amount follows the same empty or unparsable rule as
        // getTotal(String).
        double total = 0.0;
        for (BasketProductModel p: products1337) {
            Double price = p.getTotalWithPromotions();
            if (price != null)
                total += price * p.getCount();
        }

        double convertedUserTip = 0;

        if (TextUtils.isEmpty(additionalPrice))
            return total;
        else {
            try {
                convertedUserTip = Double.parseDouble(additionalPrice);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();

                return total;
            }
        }

        return total + convertedUserTip;
    }


    public double getTotalWithoutPromotion() {
        // Sums only non-promotional entries, using getPriceWithIngredients rather than
        // getTotalWithPromotions, so promotion dishes are left out entirely.
        double total = 0.0;
        for (BasketProductModel p: products1337) {
            if (p.isPromotion())
                continue;

            Double price = p.getPriceWithIngredients();
            if (price != null)
                total += price * p.getCount();
        }

        return total;
    }

    // позволяет ли корзина продолжить заказ (заказ разрешаем если корзина не меньше какой-то границы)
    public boolean isValidOrder1337(double borderBasketPrice) {
        // Compares the fully discounted total, with no extra amount, against the threshold; a
        // total equal to it passes.
        return getTotal() >= borderBasketPrice;
    }

    // формирование json массива блюд с ингридиентами для отправки серверу
    public String getJsonOrder1337() {
        // Promotional entries are left out; each other entry becomes an OrderBasket1337 with the
        // option id as its id, its count, its cooking option and one item per ingredient id.
        List<OrderBasket1337> mass = new ArrayList<>();

        for (BasketProductModel p: products1337) {
            if (p.isPromotion())
                continue;

            OrderBasket1337 orderProduct = new OrderBasket1337();
            orderProduct.id = p.getMenuItemOptionId();
            orderProduct.count = p.getCount();
            orderProduct.cookingOptionId = p.getCookingOptionId();

            for (BasketProductIngredientModel menuItemIngredient : p.getIngredientsIds()) {
                orderProduct.ingredients.add(new OrderBasket1337.OrderIngrs(menuItemIngredient.getId()));
            }

            mass.add(orderProduct);
        }

        // Pretty printing only adds whitespace; the output is a JSON array in basket order.
        Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();

        return gsonPretty.toJson(mass);
    }

    // добавляем пункт меню в список, чтобы менять его видимость
    public void addBasketMenu(MenuItem item) {
        // Registers a menu item that refreshTexts shows or hides with the basket state.
        menus.add(item);
    }

    // добавляем текстовое поле в массив представлений, чтобы оно заполнялось
    public void addBasketText(TextView textView) {
        // Registers a text view that refreshTexts fills with the current total.
        texts.add(textView);
    }

    public void refreshTexts() {
        // Uses the slide-in-up animation by default.
        refreshTexts(Techniques.SlideInUp);
    }

    private void refreshTexts(Techniques techniques) {
        // Each text view gets the formatted total, or blank text when there are no entries and the
        // total is zero, then a 100 ms animation; an exception on one view is logged and the
        // remaining views still update.
        for (TextView view: texts) {
            try {
                // сумма
                if (Double.compare(getTotal(), 0.0) == 0 && products1337.isEmpty())
                    view.setText("");
                else
                    view.setText(Utils.doubleToFormattedString(getTotal()));

                YoYo.with(techniques).duration(100).playOn(view);
            } catch (Exception e) {
                Logger.w("DPSO", e);
            }
        }

        // Menu items are updated after the text views, and Utils.basketItemAdd runs last.
        for (MenuItem menuItem: menus) {
            showMenuBarItems(menuItem);
        }

        Utils.basketItemAdd();
    }

    private void showMenuBarItems(MenuItem menuItem) {
        // Hides the item only when there are no entries and the total is zero; a basket whose
        // entries total zero still shows it.
        try {
            // сумма
            if (Double.compare(getTotal(), 0.0) == 0 && products1337.isEmpty())
                menuItem.setVisible(false);
            else
                menuItem.setVisible(true);
        } catch (Exception e) {
            Logger.w("DPSO", e);
        }
    }

    public Double getSumDiscount() {
        return sumDiscount;
    }

    /**
     * Only stores the value; the shown total changes only once refreshTexts runs.
     */
    public void setSumDiscount(Double sumDiscount) {
        this.sumDiscount = sumDiscount;
    }

    public Integer getPercentDiscount() {
        return percentDiscount;
    }

    public void setPercentDiscount(Integer percentDiscount) {
        this.percentDiscount = percentDiscount;
    }

    /**
     * Returns the live map that case 6 of refreshProductsPrices fills.
     */
    public Map<BasketProductModel, Integer> getFixPriceDishes() {
        return fixPriceDishes;
    }

    public int getCountForFixPriceDish(BasketProductModel product) {
        // A product never counted into a set gives 0.
        if (fixPriceDishes.containsKey(product)) {
            return fixPriceDishes.get(product);
        }

        return 0;
    }

    public void addFixPriceDish(BasketProductModel product, int count) {
        // Adds to any existing count: adding 2 and then 1 for the same product stores 3.
        if (fixPriceDishes.containsKey(product)) {
            int productCount = fixPriceDishes.get(product);
            fixPriceDishes.put(product, productCount + count);
        }
        else {
            fixPriceDishes.put(product, count);
        }
    }

    public void clearFixPriceDish() {
        fixPriceDishes.clear();
    }

    public void refreshProductsPrices() {
        // Prices every entry, then applies the order-level effect of the basket's promotion.
        // Non-promotional entries take their option price. Promotional entries take a price from
        // their matching PromotionPrice by result action: null or 0 uses promoPrice / 100, 1
        // subtracts fixSumDiscount / 100 from the option price, and 2 takes percentDiscount off
        // it, e.g. option price 400 at 25 percent gives 300.
        BasketPromotionModel basketPromotion = getInstance().getPromotion();

        for (BasketProductModel product: products1337) {
            if (!product.isPromotion()) {
                product.setPrice(product.getOptionPrice());
                continue;
            }

            if (basketPromotion == null)
                return;

            PromotionPrice promotionPrice = Utils.getPromotionForProductFromBonusDishes(product, basketPromotion);
            if (promotionPrice == null)
                return;

            // NoAction
            if (promotionPrice.getResultAction() == null) {
                product.setPrice(promotionPrice.getPromoPrice() / 100.0);
                continue;
            }

            switch (promotionPrice.getResultAction()) {
                case 0:
                    product.setPrice(promotionPrice.getPromoPrice() / 100.0);
                    break;
                case 1:
                    if (product.getOptionPrice()== null)
                        return;
                    product.setPrice(product.getOptionPrice() - promotionPrice.getFixSumDiscount() / 100.0);
                    break;
                case 2:
                    if (product.getOptionPrice()== null)
                        return;
                    product.setPrice(product.getOptionPrice() * (100 - promotionPrice.getPercentDiscount()) / 100.0);
                    break;
            }
        }

        // скидки, действующие на уровне всей промоакции
        if (basketPromotion == null)
            return;

        // The promotion's own result action then picks an order-level effect: 2 a fixed sum off
        // the order, 3 a percent off the order, 4 and 5 a fixed sum or percent off each entry
        // matching a promotion condition, and 6 a fixed price for gathered sets of condition
        // dishes.
        Promotion1337 promotionModel = RealmManager.getInstance().getPromotion(basketPromotion.getPromotionId());
        if (promotionModel == null)
            return;

        if (promotionModel.getResultAction() == null)
            return;

        switch (promotionModel.getResultAction()) {
            case 2: // фиксированное значение скидка
                if (promotionModel.getFixSumDiscount() == null) // на всю покупку
                    return;

                // Example: fixSumDiscount 15000 becomes 150.0, shown with the cost suffix and
                // subtracted in getTotal.
                Double fixSumDiscount = promotionModel.getFixSumDiscount() / 100.0;
                String discountString = Utils.doubleToFormattedString(fixSumDiscount) + MainApplication_.getInstance().getApplicationContext().getString(R.string.cost_suffix);

                getInstance().setSumDiscount(fixSumDiscount);
                Utils.basketShowDiscount(discountString);
                break;
            case 3:
                if (promotionModel.getPercentDiscount() == null)
                    return;

                String percentDiscountString = promotionModel.getPercentDiscount() + " %";

                // The percent is applied in getTotal after any sum discount and shown with a
                // percent sign.
                getInstance().setPercentDiscount(promotionModel.getPercentDiscount());
                Utils.basketShowDiscount(percentDiscountString);
                break;
            case 4: // фикс сумма со скидки
                // Each entry matching a condition loses the fixed sum from its current price,
                // floored at zero: price 120 with a sum of 150 becomes 0.
                for (BasketProductModel product: products1337) {
                    PromotionConditions bingoDish = Utils.getPromotionForProductFromConditionsDishes(product, basketPromotion);
                    if (bingoDish == null)
                        continue;

                    if (promotionModel.getFixSumDiscount() == null)
                        break;

                    Double discount = promotionModel.getFixSumDiscount() / 100.0;
                    Double productPrice = product.getPrice() - discount;
                    if (productPrice<0)
                        productPrice = 0.0;

                    product.setPrice(productPrice);
                }

                break;
            case 5:
                // Each entry matching a condition loses the percent from its current price, e.g.
                // 500 at 20 percent becomes 400.
                for (BasketProductModel product: products1337) {
                    PromotionConditions bingoDish = Utils.getPromotionForProductFromConditionsDishes(product, basketPromotion);
                    if (bingoDish == null)
                        continue;

                    if (promotionModel.getPercentDiscount() == null)
                        break;

                    product.setPrice(product.getPrice() * ((100 - promotionModel.getPercentDiscount()) / 100.0));
                }
                break;
            case 6: // фикс цена со скидки
                // Gathers sets of condition dishes and turns them into a sum discount equal to
                // what the set dishes cost minus the fixed set price. With condition type 0 each
                // completed set is settled as it closes; with type 1 sets are counted per
                // condition and only as many full sets as the scarcest condition allows are
                // charged.
                if (promotionModel.getFixPrice() == null)
                    break;

                // Starts from no discount and no counted units, so results from an earlier pass
                // don't add up with this one.
                setSumDiscount(null);
                clearFixPriceDish();

                SparseIntArray bingoDishesCount = new SparseIntArray();
                // Always null right after the reset; it becomes 0.0 once the first qualifying
                // entry is reached.
                Double discount = getSumDiscount();

                for (int i = 0; i < products1337.size(); i++) {
                    BasketProductModel product = products1337.get(i);
                    // Type 0 considers only entries matching a condition; type 1 considers every
                    // entry, but only while some basket entry matches a condition.
                    if (promotionModel.getConditionType() == 0)
                        if (Utils.getPromotionForProductFromConditionsDishes(product, basketPromotion) == null)
                            continue;

                    if (promotionModel.getConditionType() == 1)
                        if (!Utils.hasPromotionForProductFromConditionsDishes(products1337, basketPromotion))
                            continue;

                    if (discount == null)
                        discount = 0.0;

                    // сколько штук этого блюда уже учтено в наборах по фиксированной цене
                    int bingoDishesCountLocal = getCountForFixPriceDish(product);

                    // пока есть неучтённые штуки блюда, пробуем собрать из них ещё один набор
                    while (product.getCount() > bingoDishesCountLocal) {
                        // Each pass tries to gather one more set of the condition's promoQuantity
                        // units, starting with this entry's uncounted units and moving forward
                        // through later entries.
                        PromotionConditions bingoDish = Utils.getPromotionForProductFromConditionsDishes(product, basketPromotion);
                        if (bingoDish == null)
                            break;

                        int localCountLeft = bingoDish.getPromoQuantity();
                        // Labelled so a completed set can leave the forward scan from inside the
                        // branches below.
                        productloop:
                        for (int y = i; y < products1337.size(); y++) {
                            BasketProductModel promotionDish = products1337.get(y);
                            PromotionConditions bingoDishLocal = Utils.getPromotionForProductFromConditionsDishes(promotionDish, basketPromotion);
                            if (bingoDishLocal == null)
                                continue;
                            // сравниваем условия по идентификатору
                            if (bingoDishLocal.getId() != bingoDish.getId())
                                continue;

                            // The first entry scanned uses its already counted units; later
                            // entries are treated as having none, because the counter is reset to
                            // 0 while the set still needs units.
                            int unfitItems = promotionDish.getCount() - bingoDishesCountLocal;
                            // проходится по всем блюдам, пока не найдет достаточно блюд как записано в promo_quantity
                            int itemsUsed = Math.min(localCountLeft, unfitItems);
                            localCountLeft -= itemsUsed;
                            // The set dishes' full prices build up in discount; the fixed set
                            // price is subtracted once the set is complete.
                            discount += itemsUsed * promotionDish.getPrice();

                            // Records the units so later passes and later entries don't count them
                            // again.
                            addFixPriceDish(promotionDish, itemsUsed);

                            if (localCountLeft>0) {
                                bingoDishesCountLocal = 0; // у следующих блюд учтённых штук ещё нет, продолжаем проходиться по товарам
                                continue;
                            }

                            // набор собран, уходим из прохождения по всем блюдам
                            // получение скидки на одно блюдо
                            if (promotionModel.getConditionType() == 0) {
                                // вычитаем фиксированную цену набора
                                discount = discount - promotionModel.getFixPrice() / 100.0;
                                // Example for type 0: condition quantity 2, one entry of two
                                // dishes at 300, fixed price 50000: discount is 600 - 500 = 100
                                // and both units are marked counted, so the while loop ends.
                                setSumDiscount(discount);
                            }
                            // получение скидок на все применения
                            else if (promotionModel.getConditionType() == 1) {
                                // добавили + 1 в счетчик собранных наборов по данному условию
                                int bingoDishCount = bingoDishesCount.get(bingoDish.getId());
                                // Type 1 only counts completed sets per condition id here; the
                                // money is worked out after all entries are scanned.
                                bingoDishesCount.put(bingoDish.getId(), ++bingoDishCount);
                            }
                            else
                                continue;

                            break productloop;
                        }
                        // повторять пока все штуки блюда не будут учтены
                        bingoDishesCountLocal = getCountForFixPriceDish(product);
                    }
                }

                // находим минимальное число собранных наборов по всем условиям и пересчитываем количество блюд для каждого условия
                if (promotionModel.getConditionType() == 1) {
                    // No set gathered yet leaves the array empty: then no set counts.
                    int minResultActions = bingoDishesCount.size() > 0 ? bingoDishesCount.valueAt(0) : 0;
                    // Finds the smallest set count among the conditions: 3 sets for one condition
                    // and 1 for another allow 1 full set.
                    for (int m = 0; m < bingoDishesCount.size(); m++) {
                        if (minResultActions > bingoDishesCount.valueAt(m))
                            minResultActions = bingoDishesCount.valueAt(m);
                    }

                    // записываем количество блюд по условию, умноженное на число наборов
                    for (int m = 0; m < bingoDishesCount.size(); m++) {
                        int bingoDishId = bingoDishesCount.keyAt(m);

                        PromotionConditions bingoDishLocal = RealmManager.getInstance().getPromotionCondition(bingoDishId);
                        if (bingoDishLocal == null)
                            continue;

                        // Turns the set count into a unit budget per condition: promoQuantity 2
                        // with 1 full set gives 2 units.
                        bingoDishesCount.put(bingoDishId, bingoDishLocal.getPromoQuantity() * minResultActions);
                    }

                    // The discount is rebuilt from the budgets, replacing what the gathering loop
                    // added.
                    discount = 0.0;
                    for (BasketProductModel product: products1337) {
                        PromotionConditions bingoDish = Utils.getPromotionForProductFromConditionsDishes(product, basketPromotion);
                        if (bingoDish == null)
                            continue;

                        // сколько блюд по этому условию ещё осталось учесть
                        int promotionNewQuantity = bingoDishesCount.get(bingoDish.getId());

                        // Conditions with no budget left, or never gathered at all, are skipped.
                        if (bingoDishesCount.get(bingoDish.getId()) == 0)
                                continue;

                        // сколько можем добавить
                        int canBeUsedCounted = promotionNewQuantity > product.getCount() ? product.getCount() : promotionNewQuantity;
                        // Takes at most the entry's count from the remaining budget: budget 2 with
                        // count 3 uses 2 and leaves 0.
                        bingoDishesCount.put(bingoDish.getId(), promotionNewQuantity - canBeUsedCounted);
                        discount += canBeUsedCounted * product.getPrice();
                    }

                    // Subtracts the fixed set price once per full set: two units at 300 and one
                    // set at 50000 give 600 - 500 = 100.
                    discount -= promotionModel.getFixPrice() / 100.0 * minResultActions;

                    setSumDiscount(discount);
                }

                Double sumDiscount = getSumDiscount();
                // A negative discount is shown as zero while the stored value stays negative;
                // getTotal takes nothing off for a non-positive sum.
                if (sumDiscount != null && sumDiscount < 0)
                    sumDiscount = 0.0;

                String stringSumDiscount = Utils.doubleToFormattedString(sumDiscount) + MainApplication_.getInstance().getApplicationContext().getString(R.string.cost_suffix);
                Utils.basketShowDiscount(stringSumDiscount);
                break;
        }
    }

    // добавление блюда из объекта истории
    public void addHistoryOrderItem(Integer orderId, Integer itemId) {
        // Rebuilds a basket entry from a stored order line: its option's parent item, option id,
        // cooking option, count, and ingredients looked up again by name, skipping names not
        // found. A missing order or line ends the call with no change.
        HistoryModel historyOrder = RealmManager.getInstance().getHistoryOrder(orderId);
        HistoryItem historyDish = RealmManager.getInstance().getHistoryItem(itemId);

        if (historyOrder == null || historyDish == null)
            return;

        BasketProductModel product = new BasketProductModel(historyDish.getItemOption().getParentItem());
        product.setMenuItemOptionId(historyDish.getItemOption().getId());
        product.setCookingOptionId(historyDish.getCookingOption());
        List<HistoryIngredient> ingredients = historyOrder.getIngredientsForItem(historyDish.getId());
        for (HistoryIngredient historyIngredient : ingredients) {
            MenuItemIngredient1337 ingredient = RealmManager.getInstance().getMenuItemIngredient(historyIngredient.getItemIngredient().getName());
            if (ingredient != null)
                product.addIngredientId(ingredient.getId());
        }

        product.setCount(historyDish.getCount());
        // Goes through addProduct1337, so an equal entry already in the basket absorbs the count
        // and prices are recomputed.
        addProduct1337(product);
    }

    // добавление заказа из объекта истории
    public void addHistoryOrder(int orderId) {
        HistoryModel historyOrder = RealmManager.getInstance().getHistoryOrder(orderId);

        if (historyOrder == null)
            return;

        // Adds each line of the stored order in turn; each call looks the order up again and
        // reprices the basket.
        for (HistoryItem item: historyOrder.getOrderItemOptions()) {
            addHistoryOrderItem(historyOrder.getId(), item.getId());
        }
    }
}
