/*
 * Robolectric tests follow the app's start: the splash leading to the city choice or the menu,
 * account creation with the push token, the return to the splash when the menu is empty, and
 * putting dishes into the basket from menu rows. freshStart resets the server and clocks, forces a
 * new menu download, empties the singleton basket and clears Settings.category before each test.
 * Launcher.next gives the intent an activity started, which the tests pass to the next
 * buildActivity so that screens are chained as on a device.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.quarorel.dpsorder.Launcher.next;
import static ru.quarorel.dpsorder.Launcher.texts;
import static ru.quarorel.dpsorder.Launcher.waitFor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;
import ru.quarorel.dpsorder.dialogs.DialogAddIngredients;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.stubserver.StandInServer;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The basket is one shared instance, the same object the screens use, so the tests can count
     * what a tap added.
     */
    private final BasketModel1337 basket = BasketModel1337.getInstance();

    @Before
    public void freshStart() {
        TestServer.fresh();
        // The store and the basket outlive a test: download the menu again, start with no dishes.
        RealmManager.getInstance().removeLastUpdateTime();
        basket.clearBasket1337();
        // Settings.category is static, so without this a category chosen in an earlier test would
        // carry into the next one.
        Settings.category = null;
    }

    @Test
    public void launcherWithChosenCityShowsTheMenu() throws Exception {
        Settings.setCity1337(1, "Москва");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        ActivityMain main = Robolectric.buildActivity(ActivityMain_.class, next(splash)).setup().get();
        // The menu appears asynchronously, so the test waits for one dish before checking the
        // category, the other dish and its description.
        waitFor(() -> texts(main).contains("Пепперони"));
        assertTrue(texts(main).containsAll(Arrays.asList("Пицца", "Маргарита", "Томаты, моцарелла, базилик")));
        // Each dish's label keeps its own colour.
        assertEquals(Color.parseColor("#D32F2F"), labelColor(main, "Хит"));
        assertEquals(Color.parseColor("#FF6F00"), labelColor(main, "Острая"));
    }

    private static int labelColor(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is taken. Its background must be a GradientDrawable,
        // and the label's colour is read as that drawable's default colour.
        return ((GradientDrawable) found.get(0).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void firstStartOpensAnAccountHoldingThePushToken() throws Exception {
        StandInServer server = TestServer.get();
        next(Robolectric.buildActivity(SplashActivity_.class).setup().get());
        // Opening the account and sending the token happen after the splash asynchronously, so the
        // test polls the server's record for this API key until a token arrives.
        waitFor(() -> server.account(Settings.getApiKey()).firebaseToken != null);
        assertEquals(Settings.getFirebasePlayerId(), server.account(Settings.getApiKey()).firebaseToken);
    }

    @Test
    public void emptyMenuWithTheBasketInFrontRestartsTheAppFromTheSplash() throws Exception {
        // Every stored category is deleted, leaving no menu, so the basket screen must start the
        // splash and finish itself.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.delete(MenuCategory1337.class));
        ActivityBasket basketScreen = Robolectric.buildActivity(ActivityBasket_.class).setup().get();
        assertEquals(SplashActivity_.class.getName(), next(basketScreen).getComponent().getClassName());
        assertTrue(basketScreen.isFinishing());
    }

    @Test
    public void launcherWithoutCityGoesThroughTheCityChoice() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        ActivityCity city = Robolectric.buildActivity(ActivityCity_.class, next(splash)).setup().get();
        ListView list = city.findViewById(R.id.list);
        // With no city stored, the splash leads to the city screen. Its texts are the heading and
        // then the two cities.
        assertEquals(Arrays.asList("Выберите город", "Москва", "Подольск"), texts(city));
        // Position 1 is Podolsk. Choosing it stores city id 2 and that city's order start of
        // 11:00, then opens the main screen and finishes the city screen.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        assertEquals(Integer.valueOf(2), Settings.getCityId1337());
        assertEquals("11:00", Settings.getOrderStart());
        assertEquals(ActivityMain_.class.getName(), next(city).getComponent().getClassName());
        assertTrue(city.isFinishing());
    }

    @Test
    public void plusOnAMenuRowPutsTheDishIntoTheBasket() throws Exception {
        Settings.setCity1337(1, "Москва");
        ActivityMain main = Robolectric.buildActivity(ActivityMain_.class).setup().get();
        waitFor(() -> row(main, "Пепперони") != null);
        // A plain dish: the price puts one in and shows the counter, whose + adds one more.
        row(main, "Пепперони").findViewById(R.id.price_conteiner).performClick();
        waitFor(() -> row(main, "Пепперони").findViewById(R.id.plus).isShown());
        row(main, "Пепперони").findViewById(R.id.plus).performClick();

        // Pepperoni is dish 12. After the price tap and one plus, the plain line holds 2, and the
        // menu card shows 1040, twice the dish's price, since nothing else is in the basket.
        assertEquals(2, basket.getProductCount1337(12, null, false, null, null, null));
        assertEquals("2", ((TextView) row(main, "Пепперони").findViewById(R.id.count)).getText().toString());
        assertEquals(Utils.doubleToFormattedString(1040.0), ((TextView) main.findViewById(R.id.card_menu)).getText().toString());

        // A dish with options opens the options dialog instead.
        row(main, "Маргарита").findViewById(R.id.price_conteiner).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("") instanceof DialogAddIngredients);
        // Margherita is dish 11. Its price tap must only open DialogAddIngredients and leave its
        // count at 0.
        assertEquals(0, basket.getProductCount1337(11, null, false, null, null, null));
    }

    /**
     * The shown menu row of the named dish, or null.
     */
    static View row(ActivityMain main, String dish) {
        // Only rows that are laid out are searched, so a dish scrolled off screen gives null.
        // Callers wait for a non-null row before tapping.
        ListView rows = ((StickyListHeadersListView) main.findViewById(R.id.list)).getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.pizzaName);
            // Rows without a pizzaName view, such as headers, are skipped, and contentEquals
            // compares with the CharSequence as shown.
            if (name != null && dish.contentEquals(name.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
