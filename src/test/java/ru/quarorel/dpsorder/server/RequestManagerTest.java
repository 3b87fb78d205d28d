/*
 * Runs RequestManager against the test server under Robolectric: each test first downloads the
 * menu into the RealmManager store and empties the basket, then checks one request path.
 * RequestManager and BasketModel1337 are singletons shared by all tests, so the setup resets the
 * basket and the saved menu time. JUnit makes a new instance for each test, so TestServer.fresh()
 * is called again for every test. Orders are built from the current basket by deliveryOrder, so
 * they must be rebuilt after the basket changes.
 */
package ru.quarorel.dpsorder.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quarorel.dpsorder.TestServer;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.OrderPromotion;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.stubserver.StandInServer;
import ru.quarorel.dpsorder.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private final StandInServer server = TestServer.fresh();
    private final RequestManager requests = RequestManager.getInstance();
    private final BasketModel1337 basket = BasketModel1337.getInstance();

    @Before
    public void loadMenu() {
        // City 1 is what deliveryOrder later sends as order.city, read back through
        // Settings.getCityId1337.
        Settings.setCity1337(1, "Москва");
        // Forget the saved menu time, so the menu is downloaded whatever an earlier test stored.
        RealmManager.getInstance().removeLastUpdateTime();
        // getMenu reports success as a boolean, so a failed download stops every test here in
        // setup.
        assertTrue(requests.getMenu());
        // The basket is a singleton, so without this, lines added by an earlier test would reach
        // this test's orders.
        basket.clearBasket1337();
    }

    @Test
    public void menuDownloadFillsTheStore() {
        MenuCategoryItem1337 margarita = RealmManager.getInstance().getMenuItem(11);
        assertEquals("Маргарита", margarita.getName());
        assertEquals(450.0, margarita.getPrice(), 0.001);
        assertEquals(Integer.valueOf(21), margarita.getTryAlso().get(0));
        assertEquals("Хит", margarita.getLabels().get(0).text);
        // Dish 31 is the pickup-only dish that refusedCheckGivesItsReason relies on.
        assertTrue(requests.isDishOnlyPick(31));
    }

    @Test
    public void orderIsCheckedSentAndComesBackInHistory() {
        RegistrationRequest registration = new RegistrationRequest();
        registration.phone = "+79001234567";
        registration.name = "Анна";
        // Registering creates the server account whose key is read on the next line; with a new
        // server per test, that account is the first one.
        requests.sendRegistration(registration);
        // The app's response model carries no key, so it is read from the server's account.
        Settings.setApiKey(server.accounts().get(0).apiKey);

        // Two basket lines: dish 11 twice with ingredient 115 added, and dish 21 once.
        BasketProductModel pizza = line(11, 2);
        pizza.addIngredientId(115);
        basket.addProduct1337(pizza);
        basket.addProduct1337(line(21, 1));
        Order order = deliveryOrder();

        assertTrue(requests.canOrderCheck(order).success);
        OrderResponse sent = requests.sendOrder(order, null);
        assertTrue(sent.success);
        // getHistory downloads the order history into the RealmManager store, which is read below.
        assertTrue(requests.getHistory());

        HistoryModel history = RealmManager.getInstance().getHistory().get(0);
        assertEquals(Integer.valueOf(sent.order_id), history.getId());
        // There is one history item per basket line, so 2.
        assertEquals(2, history.getOrderItemOptions().size());
        for (HistoryItem item : history.getOrderItemOptions()) {
            // Only the item with option id 111 is checked: its count must be the 2 ordered, and
            // its first ingredient must carry the expected name.
            if (item.getItemOption().getId() == 111) {
                assertEquals(Integer.valueOf(2), item.getCount());
                assertEquals("Сыр", history.getIngredientsForItem(item.getId()).get(0).getItemIngredient().getName());
            }
        }
    }

    @Test
    public void refusedCheckGivesItsReason() {
        basket.addProduct1337(line(21, 1));
        CanOrderResponse response = requests.canOrderCheck(deliveryOrder());
        assertFalse(response.success);
        // Dish 21 alone, one unit, is refused with reason MIN_SUM and the server's message about
        // the delivery minimum.
        assertEquals("MIN_SUM", response.reason);
        assertEquals("Минимальная сумма заказа на доставку — 500 ₽", response.message);

        // deliveryOrder is called again so that the new line is in the basket JSON; with dish 31
        // present, the reason becomes ONLY_PICKUP_ITEM.
        basket.addProduct1337(line(31, 1));
        assertEquals("ONLY_PICKUP_ITEM", requests.canOrderCheck(deliveryOrder()).reason);
    }

    @Test
    public void pickupFilterKeepsTheDownloadedRestaurants() {
        // The in-memory list is emptied, so both counts below must come from the saved
        // restaurants.
        requests.restaurants.clear();
        assertEquals(1, requests.getSavedRestaurantsWithOptions(RequestManager.RESTAURANT_OPTIONS.SELF_CARRY).size());
        // The self-carry filter gave 1, but all 3 saved restaurants must still be there
        // afterwards.
        assertEquals(3, requests.getSavedRestaurants().size());
    }

    private static BasketProductModel line(int dish, int count) {
        BasketProductModel product = new BasketProductModel(dish);
        product.setCount(count);
        return product;
    }

    /**
     * A cash delivery order from the basket, built as ActivityCheck builds it.
     */
    private Order deliveryOrder() {
        Order order = new Order();
        order.payment_type = PaymentMethodsModel.METHOD.CASH;
        // The basket is read at call time, so the order holds the basket as it is now.
        order.basket = basket.getJsonOrder1337();
        order.phone = "9001234567";
        order.is_delivery = 1;
        order.street = "ул. Ленина";
        order.house_number = "5";
        order.apartment = "12";
        order.city = Settings.getCityId1337();
        order.name = "Анна";
        order.is_call_back = 1;
        order.appVersion = "1.0";
        order.actions = OrderPromotion.buildOrderPromotions(basket.getPromotions());
        return order;
    }
}
