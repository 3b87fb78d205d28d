package ru.quarorel.dpsorder.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quarorel.dpsorder.TestData;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.server.model.MenuLabel1337;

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
        assertEquals(112, realmManager.getMenuItemOptionsByDish(11).get(1).getId());
        MenuItemOptions1337 defaultOption = realmManager.getMenuItemDefaultOptionByDish(11);
        assertEquals(111, defaultOption.getId());
        assertEquals(450.0, defaultOption.getPrice(), 0.001);
        assertEquals("Сыр", realmManager.getMenuItemIngredientsByDish(11).get(0).getName());

        List<MenuLabel1337> labels = realmManager.getMenuItem(11).getLabels();
        assertEquals("Новинка", labels.get(0).text);
        assertEquals(2, realmManager.getMenuCategoriesForPanel().size());
    }

    @Test
    public void storingAgainReplacesTheMenu() {
        realmManager.saveMenuToDB(TestData.menu().subList(1, 2));

        assertNull(realmManager.getMenuItem(11));
        assertEquals(1, realmManager.getSortedUnmanagedMenuItems().size());
    }
}
