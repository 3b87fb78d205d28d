/*
 * Robolectric tests cover an order after it is sent: its rows in the history and details screens,
 * repeating it into the basket, rating it, and the pushes that report its status. JUnit builds a
 * new instance per test, so each test gets a fresh server from the field initializer before
 * sendOrder runs. sendOrder registers a user, takes that account's api key, fills the basket with
 * two lines, sends a cash delivery order, keeps the returned id and empties the basket again.
 * Pushes go through Launcher.push, which calls the push service and drains the main looper so the
 * dialogs can be checked at once.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quarorel.dpsorder.Launcher.push;
import static ru.quarorel.dpsorder.Launcher.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.stubserver.Records;
import ru.quarorel.dpsorder.stubserver.StandInServer;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * An order sent through RequestManager, then seen in the history screens, repeated, rated, and
 * its status pushes handed to the push service.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFeedbackTest {
    private final StandInServer server = TestServer.fresh();
    private final RequestManager requests = RequestManager.getInstance();
    private final BasketModel1337 basket = BasketModel1337.getInstance();
    /**
     * Parsed from the id string in the server's reply; each test uses it to find or address this
     * order.
     */
    private int orderId;

    @Before
    public void sendOrder() {
        Settings.setCity1337(1, "Москва");
        RealmManager.getInstance().removeLastUpdateTime();
        assertTrue(requests.getMenu());
        RealmManager.getInstance().clearHistory();
        basket.clearBasket1337();

        RegistrationRequest registration = new RegistrationRequest();
        registration.phone = "+79001234567";
        registration.name = "Анна";
        requests.sendRegistration(registration);
        // Registration must come first: the key is read back from the server's first account, so
        // the order and the later requests are made as this user.
        Settings.setApiKey(server.accounts().get(0).apiKey);

        BasketProductModel pizza = new BasketProductModel(11);
        pizza.setCount(2);
        pizza.addIngredientId(115);
        basket.addProduct1337(pizza);
        BasketProductModel drink = new BasketProductModel(21);
        drink.setCount(1);
        basket.addProduct1337(drink);
        Order order = new Order();
        order.payment_type = PaymentMethodsModel.METHOD.CASH;
        // The JSON is taken before the basket is cleared, and clearing it after sending lets the
        // repeat test count only the lines it adds back.
        order.basket = basket.getJsonOrder1337();
        order.phone = "9001234567";
        order.name = "Анна";
        order.is_delivery = 1;
        order.street = "ул. Ленина";
        order.house_number = "5";
        order.apartment = "12";
        order.city = 1;
        orderId = Integer.parseInt(requests.sendOrder(order, null).order_id);
        basket.clearBasket1337();
    }

    @Test
    public void historyListsTheOrderAndItsDetailsShowItsLines() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain_.class).setup().get();
        ListView list = openHistory(main);
        // The row comes straight from the adapter instead of a laid-out child.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Заказ №" + orderId, text(row, R.id.history_number));
        // Two pizzas at 500 give 1000, so the 1090 total leaves 90 for the drink.
        assertEquals("Маргарита (30 см) × 2, Морс клюквенный (0,5 л)", text(row, R.id.history_items));
        assertEquals("1090\u00a0₽", text(row, R.id.history_sum));
        // Only the time of day is pinned; the date part isn't compared.
        assertTrue(text(row, R.id.history_date).endsWith(" 12:00"));

        // The click only records an intent on main, and the details screen is built from it, so it
        // gets the order's id.
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(ActivityHistoryDetails_.class, next).setup().get();
        LinearLayout lines = details.findViewById(R.id.detailsLines);
        // One child per basket line sent, and the pizza's line lists its added ingredient.
        assertEquals(2, lines.getChildCount());
        assertEquals("Маргарита (30 см)", text(lines.getChildAt(0), R.id.line_title));
        assertEquals("Добавки: Сыр", text(lines.getChildAt(0), R.id.line_ingredients));
        assertEquals("2 × 500\u00a0₽", text(lines.getChildAt(0), R.id.line_price));
        assertEquals("Сумма: 1090\u00a0₽", text(details.getWindow().getDecorView(), R.id.detailsSum));
        assertEquals("ул. Ленина, 5, кв. 12", text(details.getWindow().getDecorView(), R.id.detailsAddress));
        assertEquals("Принят", text(details.getWindow().getDecorView(), R.id.detailsStatus));
    }

    @Test
    public void repeatingTheOrderFillsTheBasket() {
        Activity details = openDetails();
        details.findViewById(R.id.detailsRepeat).performClick();

        // 3 counts the 2 pizzas plus 1 drink, and the total matches the 1090 sent. The pizza line
        // is looked up by its menu and option ids to check that its ingredient came back too.
        assertEquals(3, basket.getProductsCount1337());
        assertEquals(1090.0, basket.getTotal(), 0.001);
        assertNotNull(basket.findProducts(11, 111, false, null, null, null).get(0).getIngredient(115));
    }

    @Test
    public void deliveryFeedbackReachesTheServerWithItsStars() {
        Activity feedback = Robolectric.buildActivity(ActivityFeedback_.class).setup().get();
        // Stars without a chosen order are not sent: the order is asked for.
        RatingBar service = feedback.findViewById(R.id.ratingService);
        // Both stars must be set for this first apply, so the only missing piece is the order.
        RatingBar kitchen = feedback.findViewById(R.id.ratingKitchen);
        service.setRating(4);
        kitchen.setRating(5);
        feedback.findViewById(R.id.buttonApply).performClick();
        assertEquals(feedback.getString(R.string.hint_necessary), ((TextView) feedback.findViewById(R.id.order)).getError().toString());
        // Reset to zero so the next apply, made with an order chosen, checks the no-stars message.
        service.setRating(0);
        kitchen.setRating(0);

        feedback.findViewById(R.id.delivery_case).performClick();
        // The order picker is started for a result and built from that intent; waitFor runs until
        // it lists the one order.
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ActivityFeedbackOrderHistory_.class, pick).setup().get();
        ListView orders = picker.findViewById(R.id.orderList);
        waitFor(() -> orders.getAdapter().getCount() == 1);
        orders.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // Choosing an order finishes the picker, and its result is handed back to the feedback
        // screen here by hand.
        shadowOf(feedback).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(text(feedback.getWindow().getDecorView(), R.id.order).matches("Заказ №" + orderId + " \\d{4}-\\d\\d-\\d\\d 12:00"));

        feedback.findViewById(R.id.buttonApply).performClick();
        // With an order chosen but no stars, an alert holds the empty-rating message and nothing
        // is sent.
        assertEquals(feedback.getString(R.string.dialog_service_send_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        service.setRating(4);
        kitchen.setRating(5);
        ((TextView) feedback.findViewById(R.id.rate_edit_text)).setText("Горячая и вкусная");
        feedback.findViewById(R.id.buttonApply).performClick();
        // The rating goes out asynchronously, so the test waits until the server has recorded one.
        // Its fields arrive as strings, and the phone is the order's, not the registration's +7
        // form.
        waitFor(() -> !server.ratings().isEmpty());

        Records.Entry rating = server.ratings().get(0);
        assertEquals(String.valueOf(orderId), rating.get("order_id"));
        assertEquals("4", rating.get("stars_service"));
        assertEquals("5", rating.get("stars_kitchen"));
        assertEquals("Горячая и вкусная", rating.get("text"));
        assertEquals("2", rating.get("type"));
        assertEquals("9001234567", rating.get("phone"));
    }

    @Test
    public void donePushOnDetailsShowsTheRateDialogOncePerOrder() {
        Activity details = openDetails();
        // The details screen is open when the push arrives, so it shows the rate dialog and
        // updates its status line.
        push("type", "FEEDBACK.DONE", "id", String.valueOf(orderId));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.dialog_order_done_message), dialogMessage());
        assertEquals("Выполнен", text(details.getWindow().getDecorView(), R.id.detailsStatus));

        push("type", "FEEDBACK.DONE", "id", String.valueOf(orderId));
        // A second push for the same order must not show a new dialog, so the latest dialog is
        // still the same object.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void donePushWithTheHistoryInFrontShowsTheRateDialogAndRefreshesTheHistory() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain_.class).setup().get();
        ListView list = openHistory(main);
        // The server marks the order done before the push, so the history refresh that follows can
        // show the new status. That refresh isn't done at once, hence the wait.
        server.setOrderStatus(orderId, FragmentHistory.STATUS_DONE);
        push("type", "FEEDBACK.DONE", "id", String.valueOf(orderId));

        assertEquals(main.getString(R.string.dialog_order_done_message), dialogMessage());
        waitFor(() -> text(list.getAdapter().getView(0, null, list), R.id.history_status).equals("Выполнен"));
    }

    @Test
    public void orderAndServicePushesShowTheirDialogs() {
        Activity details = openDetails();
        push("type", "FEEDBACK.ORDER", "dialogType", "2");
        assertEquals(details.getString(R.string.dialog_order_status_changed), dialogMessage());

        push("type", "FEEDBACK.SERVICE", "restaurant_name", "Пиццерия на Тверской");
        // The restaurant name from the push is set inside the message.
        assertEquals("Спасибо, что посетили ресторан «Пиццерия на Тверской»! Оцените, пожалуйста, обслуживание.",
                dialogMessage());
    }

    @Test
    public void canceledOrderLeavesTheHistory() {
        assertTrue(requests.getHistory());
        // The first fetch stores the order; after the server gives it status 10, the next fetch
        // must leave the stored history empty.
        server.setOrderStatus(orderId, 10);
        assertTrue(requests.getHistory());
        assertTrue(RealmManager.getInstance().getHistory().isEmpty());
    }

    @Test
    public void pushTokenReachesTheServerOnceAnApiKeyExists() {
        ((MainApplication) RuntimeEnvironment.getApplication()).initFirebasePlayerId();
        String apiKey = Settings.getApiKey();
        waitFor(() -> server.account(apiKey).firebaseToken != null);
        assertEquals(Settings.getFirebasePlayerId(), server.account(apiKey).firebaseToken);
    }

    private Activity openDetails() {
        // The history is fetched first, so the details screen opened by orderId has the order to
        // show.
        assertTrue(requests.getHistory());
        return Robolectric.buildActivity(ActivityHistoryDetails_.class,
                ActivityHistoryDetails_.intent(RuntimeEnvironment.getApplication()).orderId(orderId).get()).setup().get();
    }

    /** Opens the history from the side menu; returns its list, once it shows the order. */
    private static ListView openHistory(ActivityMain main) {
        // openSection comes from another test class and taps the side menu entry with this title.
        RestaurantBookingSettingsTest.openSection(main, R.string.side_menu_history);
        ListView list = main.findViewById(R.id.historyList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was already dismissed, so a stale message is never read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
