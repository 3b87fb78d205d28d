/*
 * Tests how RealmManager reads back a menu stored from menu.json, replaces it on a second save,
 * orders dishes across categories, and keeps or hides promotions. The full menu is stored before
 * each test.
 */
package ru.quarorel.dpsorder.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quarorel.dpsorder.TestData;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.server.model.MenuLabel1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;

@RunWith(RobolectricTestRunner.class)
public class RealmManagerTest {
    private final RealmManager realmManager = RealmManager.getInstance();

    @Before
    public void storeMenu() {
        TestData.storeMenu();
    }

    @Test
    public void menuComesBackSortedAndByDish() {
        List<String> names = new ArrayList<>();
        for (MenuCategoryItem1337 item : realmManager.getSortedUnmanagedMenuItems()) {
            names.add(item.getName());
        }
        // Active dishes only, by category order and then by each dish's order.
        assertEquals(Arrays.asList("Пепперони", "Маргарита", "Морс"), names);

        assertEquals("Пицца", realmManager.getMenuCategoryByDish(11).getName());
        // Dish 11 has option 112 second and option 111 as its default at 450, the price the basket
        // tests count for dish 11.
        assertEquals(112, realmManager.getMenuItemOptionsByDish(11).get(1).getId());
        MenuItemOptions1337 defaultOption = realmManager.getMenuItemDefaultOptionByDish(11);
        assertEquals(111, defaultOption.getId());
        assertEquals(450.0, defaultOption.getPrice(), 0.001);
        assertEquals("Сыр", realmManager.getMenuItemIngredientsByDish(11).get(0).getName());

        List<MenuLabel1337> labels = realmManager.getMenuItem(11).getLabels();
        assertEquals("Новинка", labels.get(0).text);
        // The panel lists two categories.
        assertEquals(2, realmManager.getMenuCategoriesForPanel().size());
    }

    @Test
    public void storingAgainReplacesTheMenu() {
        // Only the second category is saved, and everything from the first save is gone, including
        // dish 11.
        realmManager.saveMenuToDB(TestData.menu().subList(1, 2));

        assertNull(realmManager.getMenuItem(11));
        assertEquals(1, realmManager.getSortedUnmanagedMenuItems().size());
    }

    @Test
    public void categoriesOfEqualOrderKeepTheirDishesTogether() {
        // Pizzas and drinks share an order; the hits list a pizza after the drink.
        realmManager.saveMenuToDB(new Gson().<List<MenuCategory1337>>fromJson("["
                + "{\"id\": 1, \"order_by\": 1, \"is_active\": true, \"items\": ["
                + "{\"id\": 11, \"parent_menu\": 1, \"name\": \"Маргарита\", \"order_by\": 1, \"is_active\": true}]},"
                + "{\"id\": 2, \"order_by\": 1, \"is_active\": true, \"items\": ["
                + "{\"id\": 21, \"parent_menu\": 2, \"name\": \"Морс\", \"order_by\": 2, \"is_active\": true}]},"
                + "{\"id\": 3, \"order_by\": 3, \"is_active\": true, \"items\": ["
                + "{\"id\": 12, \"parent_menu\": 1, \"name\": \"Пепперони\", \"order_by\": 3, \"is_active\": true}]}]",
                new TypeToken<List<MenuCategory1337>>() {}.getType()));

        List<String> names = new ArrayList<>();
        for (MenuCategoryItem1337 item : realmManager.getSortedUnmanagedMenuItems()) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("Маргарита", "Пепперони", "Морс"), names);
    }

    @Test
    public void promotionNotStartedIsHiddenAndKept() {
        // A promotion whose start date lies far in the future must be missing from the stocks list
        // yet still stored and retrievable by its id.
        realmManager.savePromotionToDB(new Gson().<List<Promotion1337>>fromJson(
                "[{\"id\": 9, \"type\": 1, \"date_start\": \"2999-01-01T00:00:00\"}]",
                new TypeToken<List<Promotion1337>>() {}.getType()));

        assertTrue(realmManager.getStocks().isEmpty());
        assertNotNull(realmManager.getPromotion(9));
    }
}
