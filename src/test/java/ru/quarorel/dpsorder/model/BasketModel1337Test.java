/*
 * Tests how the shared basket merges lines, prices them, applies stored promotions and holds
 * views. Before each test, fillBasket stores the menu and three promotions, empties the basket and
 * adds four lines: two plain lines of dish 11 that merge into one, one of dish 21 and one of dish
 * 11 with ingredient 115. Promotion 5 takes 10 percent off, promotion 6 a fixed sum, and promotion
 * 7 sets a price for two of dish 21.
 */
package ru.quarorel.dpsorder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.quarorel.dpsorder.TestData;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.Promotion1337;

@RunWith(RobolectricTestRunner.class)
public class BasketModel1337Test {
    private final BasketModel1337 basket = BasketModel1337.getInstance();

    @Before
    public void fillBasket() {
        TestData.storeMenu();
        RealmManager.getInstance().savePromotionToDB(new Gson().<List<Promotion1337>>fromJson(
                "[{\"id\": 5, \"type\": 1, \"result_action\": 3, \"percent_discount\": 10},"
                        + "{\"id\": 6, \"type\": 1, \"result_action\": 2, \"fix_sum_discount\": 15000},"
                        + "{\"id\": 7, \"type\": 1, \"result_action\": 6, \"fix_price\": 50000, \"condition_type\": 1,"
                        + " \"conditions\": [{\"id\": 71, \"type\": 1, \"item\": 21, \"promo_quantity\": 2}]}]",
                new TypeToken<List<Promotion1337>>() {}.getType()));
        // The basket outlives each test, so it is emptied before the same four lines are added
        // again.
        basket.clearBasket1337();

        basket.addProduct1337(line(11, 1));
        basket.addProduct1337(line(11, 2));
        basket.addProduct1337(line(21, 1));
        // Ingredient 115 makes this line differ from the plain dish 11 line, so it stays separate:
        // three lines holding five dishes in all.
        BasketProductModel withCheese = line(11, 1);
        withCheese.addIngredientId(115);
        basket.addProduct1337(withCheese);
    }

    private static BasketProductModel line(int dish, int count) {
        BasketProductModel product = new BasketProductModel(dish);
        product.setCount(count);
        return product;
    }

    @Test
    public void equalLinesMergeAndArePriced() {
        List<BasketProductModel> products = basket.getProducts1337();
        assertEquals(3, products.size());
        // Only lines equal to a plain dish 11 are counted, giving 3. The cheese line's dish is
        // left out.
        assertEquals(3, basket.getProductCount1337(line(11, 0)));
        assertEquals(5, basket.getProductsCount1337());
        // 3 x 450 + 90 + (450 + 50 for the cheese)
        assertEquals(1940.0, basket.getTotal(), 0.001);
    }

    @Test
    public void storedPromotionDiscountsTheTotal() {
        // Ten percent of 1940 is 194, which leaves 1746.
        basket.addPromotion(RuntimeEnvironment.getApplication(), 5);
        assertEquals(1746.0, basket.getTotal(), 0.001);

        // A second promotion replaces the first: 150 off instead of 10 percent.
        basket.addPromotion(RuntimeEnvironment.getApplication(), 6);
        // The fixed sum of 15000 comes off as 150, so 1940 minus 150 gives 1790. The total without
        // discount stays 1940.
        assertEquals(1790.0, basket.getTotal(), 0.001);
        assertEquals(1940.0, basket.getTotalWithoutDiscount(null), 0.001);
    }

    @Test
    public void fixedPriceSetNotYetGatheredGivesNoDiscount() {
        // Two drinks make a set, and the basket holds one.
        basket.addPromotion(RuntimeEnvironment.getApplication(), 7);
        assertEquals(1940.0, basket.getTotal(), 0.001);
    }

    @Test
    public void closedScreenViewIsNotKept() {
        // A screen registers its basket sum view; once the screen is gone, nothing else holds it.
        WeakReference<TextView> view = registerView();
        // Collection is requested up to ten times and stops as soon as the reference clears. The
        // test fails only if the basket still holds the view strongly.
        for (int i = 0; i < 10 && view.get() != null; i++) {
            System.gc();
        }
        assertNull(view.get());
    }

    /**
     * A separate method ensures no local variable in the test keeps the TextView reachable once it
     * returns.
     */
    private WeakReference<TextView> registerView() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        basket.addBasketText(view);
        return new WeakReference<>(view);
    }
}
