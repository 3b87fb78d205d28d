/*
 * Robolectric tests drive the ordering screens from the basket, through delivery details and the
 * check, to the test server, and then inspect the orders that the server recorded. A new
 * StandInServer comes from TestServer.fresh() for each test instance. fillBasket loads the menu
 * for city 1 and empties the shared basket singleton and the saved addresses. Screens are chained
 * by hand: a click makes an activity ask for a child, open builds that child from the requested
 * intent, and back returns the finished child's result to its parent. Server calls complete
 * asynchronously, so the tests poll with waitFor or awaitMessage rather than asserting straight
 * after a click.
 */
package ru.quarorel.dpsorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quarorel.dpsorder.Launcher.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.stubserver.Records;
import ru.quarorel.dpsorder.stubserver.StandInServer;
import ru.quarorel.dpsorder.utils.Settings;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** From the basket through delivery and confirmation to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
    /**
     * JUnit creates a new test instance for each test method, so every test reads its own server's
     * orders() and smsCode().
     */
    private final StandInServer server = TestServer.fresh();
    /**
     * This is a singleton that lives across tests, which is why fillBasket empties both its lines
     * and its typed customer fields before each test.
     */
    private final BasketModel1337 basket = BasketModel1337.getInstance();
    /**
     * toDelivery and the basket test set this field, so that the delivery test can later pass the
     * delivery screen's result back to the basket screen.
     */
    private ActivityBasket basketScreen;

    @Before
    public void fillBasket() {
        // The city is set before the menu is requested. Setup stops here if getMenu returns false.
        Settings.setCity1337(1, "Москва");
        RealmManager.getInstance().removeLastUpdateTime();
        assertTrue(RequestManager.getInstance().getMenu());
        // No saved address is left over from an earlier test, which
        // deliveryStepWithoutAddressOrRestaurantGoesNoFurther relies on.
        RealmManager.getInstance().clearAddresses();
        basket.clearBasket1337();
        // What an earlier test typed stays in the basket for the session.
        basket.userName = "";
        basket.userPhone = "";
        basket.userCutlery = "";
    }

    @Test
    public void deliveryToNewAddressIsSentAndEmptiesBasket() throws Exception {
        // Registers and saves an account, so the order carries its phone and name. The server is
        // expected to store the phone without its "+7", as 9001234567.
        RegistrationRequest registration = new RegistrationRequest();
        registration.phone = "+79001234567";
        registration.name = "Анна";
        ActivityRegistration.saveAccount(RequestManager.getInstance().sendRegistration(registration).getApiKey(), registration, false);
        // The server is expected to record these lines as options 111 x2 and 211 x1.
        ActivityDelivery delivery = toDelivery(line(11, 2), line(21, 1));

        delivery.addressText.performClick();
        ActivityAdressee form = open(delivery, ActivityAdressee_.class);
        form.enter_street.performClick();
        StreetsActivity streets = open(form, StreetsActivity_.class);
        streets.streetEdit.setText("ул. Ленина");
        streets.findViewById(R.id.street_done).performClick();
        // The street screen must already be finishing. Its result puts the street on the address
        // form.
        back(form, streets);
        form.enter_house_name.setText("5");
        form.enter_flat.setText("12");
        form.findViewById(R.id.btnSave).performClick();
        // Saving the address completes asynchronously, so the test waits for the form to finish
        // before it hands the result back.
        waitFor(form::isFinishing);
        back(delivery, form);
        assertEquals("ул. Ленина, д.5, кв.12", delivery.addressText.getText().toString());
        // One tap from the default of 1 gives the cutlery value "2" that the order must carry.
        delivery.findViewById(R.id.cutlery_plus).performClick(); // 1 by default
        delivery.secretEdit.setText("Пароль");

        ActivityCheck check = toCheck(delivery);
        assertEquals("ул. Ленина, дом 5, кв. 12", check.to_adressee.getText().toString());
        // 990 ₽ is below the free-delivery sum of 1000: the stand-in's fee of 150 ₽ is added.
        View fee = check.item_insert.getChildAt(check.item_insert.getChildCount() - 1);
        assertEquals(check.getString(R.string.delivery), ((TextView) fee.findViewById(R.id.name_item_check)).getText().toString());
        assertEquals("150", ((TextView) fee.findViewById(R.id.price_item_check)).getText().toString());
        // 990 + 150 = 1140.
        assertEquals("1140", check.price_in_sume.getText().toString());
        check.pay_btn.performClick();
        // Cash, then card to the courier (server code 2).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        send(check);
        // android.R.id.button1 is the positive button of an AlertDialog. Idling afterwards lets
        // the check screen act on that answer.
        awaitMessage(check.getString(R.string.confirm)).findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        // Only one order has been sent, so the first recorded order is this one.
        Records.Order order = server.orders().get(0);
        // The lines are compared as a set of "option xcount" strings, so the order in which the
        // request lists them does not matter.
        Set<String> lines = new HashSet<>();
        for (Records.Line line : order.lines) {
            lines.add(line.optionId + " x" + line.count);
        }
        assertEquals(new HashSet<>(Arrays.asList("111 x2", "211 x1")), lines);
        assertEquals("ул. Ленина", order.get("street"));
        assertEquals("5", order.get("house_number"));
        assertEquals("12", order.get("apartment"));
        assertEquals("2", order.get("payment_type"));
        assertEquals("9001234567", order.get("phone"));
        assertEquals("Анна", order.get("username"));
        assertEquals("2", order.get("cutlery"));
        assertEquals("Пароль", order.get("codeword"));

        // Sending empties the basket. Each screen then passes its result up in turn, check to
        // delivery and delivery to basket, and each parent is expected to finish as well.
        assertTrue(basket.isEmpty1337());
        back(delivery, check);
        assertTrue(delivery.isFinishing());
        back(basketScreen, delivery);
        assertTrue(basketScreen.isFinishing());
    }

    @Test
    public void pickupFromChosenRestaurantIsSent() throws Exception {
        ActivityDelivery delivery = toPickup(line(12, 1));
        delivery.timeLater.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picks 12:00. The check's time text must end with " 12:00", and the server must receive
        // exactly that text as pickup_time.
        picker.updateTime(12, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        ActivityCheck check = toCheck(delivery);
        assertTrue(check.to_time.getText().toString().endsWith(" 12:00"));
        send(check);
        awaitMessage(check.getString(R.string.confirm));
        Records.Order order = server.orders().get(0);
        assertEquals(check.to_time.getText().toString(), order.get("pickup_time"));
        // toPickup typed "8 (900) 765-43-21". The server is expected to receive it reduced to its
        // ten digits.
        assertEquals("9007654321", order.get("phone"));
        assertEquals("0", order.get("is_delivery"));
        assertEquals("Пиццерия на Тверской", order.get("rest_name"));
        // No payment choice is made in this test, and payment type "0" is expected.
        assertEquals("0", order.get("payment_type"));
        assertEquals(121, order.lines.get(0).optionId);
    }

    @Test
    public void pickupRefusedWhenSentShowsTheServerMessage() throws Exception {
        // With the server clock at 23:30, outside the hours in the expected message, the server
        // refuses the order and records none.
        server.setTime(LocalTime.of(23, 30));
        send(toCheck(toPickup(line(12, 1))));
        awaitMessage("Заказы принимаются с 10:00 до 23:00");
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void orderSentBeforeSmsRegistrationStaysInTheHistoryWithItsFee() throws Exception {
        // As the splash screen opens an anonymous account.
        Settings.setApiKey(RequestManager.getInstance().signInAsAnonym().getApiKey());
        Settings.setAnonymous(true);
        addAddress();
        ActivityDelivery delivery = toDelivery(line(11, 2), line(21, 1));
        delivery.nameEdit.setText("Анна");
        delivery.phoneEdit.setText("9001234567");
        ActivityCheck check = toCheck(delivery);
        assertEquals("1140", check.price_in_sume.getText().toString());
        send(check);
        awaitMessage(check.getString(R.string.confirm));

        // Registration by SMS happens only after the anonymous account has placed the order.
        ActivitySMSRegistration_ registration = Robolectric.buildActivity(ActivitySMSRegistration_.class).setup().get();
        registration.name.setText("Анна");
        registration.phone.setText("8 (900) 123-45-67");
        registration.findViewById(R.id.get_code).performClick();
        // The code is sent asynchronously. The typed "8 (900) 123-45-67" is expected to reach the
        // server as +79001234567.
        waitFor(() -> server.smsCode("+79001234567") != null);
        registration.sms_code.setText(server.smsCode("+79001234567"));
        registration.findViewById(R.id.confirm).performClick();
        waitFor(registration::isFinishing);
        // The history now returned must still hold the anonymous order under the same id. Its sum
        // is in kopecks, with the fee included: 1140 × 100 = 114000.
        assertTrue(RequestManager.getInstance().getHistory());
        HistoryModel placed = RealmManager.getInstance().getHistory().get(0);
        assertEquals(server.orders().get(0).id, (int) placed.getId());
        assertEquals(Integer.valueOf(114000), placed.getSumKop());
    }

    @Test
    public void refusedCheckShowsServerMessageAndKeepsBasket() throws Exception {
        // A stored address lets the delivery step pass its address check, so the refusal can only
        // come from the server.
        addAddress();
        ActivityDelivery delivery = toDelivery(line(21, 1));
        delivery.nameEdit.setText("Борис");
        delivery.phoneEdit.setText("9007654321");

        // Dish 21 alone comes to less than the 500 ₽ minimum, so the server's message is shown. No
        // check screen is started, nothing is recorded, and the basket and the screen stay as they
        // were.
        delivery.findViewById(R.id.next).performClick();
        awaitMessage("Минимальная сумма заказа на доставку — 500 ₽");
        assertNull(shadowOf(delivery).getNextStartedActivityForResult());
        assertTrue(server.orders().isEmpty());
        assertEquals(1, basket.getProductsCount1337());
        assertFalse(delivery.isFinishing());
    }

    @Test
    public void deliveryStepWithoutAddressOrRestaurantGoesNoFurther() {
        ActivityDelivery delivery = toDelivery(line(12, 1));
        // With no address saved, the first tap only marks the address field. Switching to pickup
        // moves the required mark to the restaurant field, and neither tap starts a child screen.
        delivery.findViewById(R.id.next).performClick();
        assertEquals(delivery.getString(R.string.hint_necessary), delivery.addressText.getError().toString());
        delivery.pickupRadio.performClick();
        delivery.findViewById(R.id.next).performClick();
        assertEquals(delivery.getString(R.string.hint_necessary), delivery.restaurantText.getError().toString());
        assertNull(shadowOf(delivery).getNextStartedActivityForResult());
    }

    @Test
    public void minusAtTheMinimumTakesTheLineOffTheBasketList() {
        basket.addProduct1337(line(12, 1));
        basket.addProduct1337(line(21, 1));
        basketScreen = Robolectric.buildActivity(ActivityBasket_.class).setup().get();
        ListView list = basketScreen.list;
        // Tapping the quantity price opens the line's controls. Idling for 300 ms lets that step
        // settle before minus is pressed on a line whose count is 1.
        list.getChildAt(0).findViewById(R.id.quantityPrice).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        list.getChildAt(0).findViewById(R.id.minus).performClick();
        // The list knows at once, before its next layout, that a line is gone.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        // After the removal settles, only the other line remains.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, basket.getProductsCount1337());
    }

    /**
     * Adds the lines to the singleton basket, opens the basket screen and presses next. The
     * delivery screen is then built from the intent that the basket requested.
     */
    private ActivityDelivery toDelivery(BasketProductModel... lines) {
        for (BasketProductModel line : lines) {
            basket.addProduct1337(line);
        }
        basketScreen = Robolectric.buildActivity(ActivityBasket_.class).setup().get();
        basketScreen.next.performClick();
        return open(basketScreen, ActivityDelivery_.class);
    }

    /** Pickup from the only Moscow restaurant that gives orders out, for Борис. */
    private ActivityDelivery toPickup(BasketProductModel... lines) throws InterruptedException {
        // Switches to pickup, chooses the one listed restaurant and fills in the customer's name
        // and phone.
        ActivityDelivery delivery = toDelivery(lines);
        delivery.pickupRadio.performClick();
        delivery.restaurantText.performClick();
        ActivityRestaurantChoose choose = open(delivery, ActivityRestaurantChoose_.class);
        StickyListHeadersListView list = choose.list;
        // The restaurant list fills asynchronously. Exactly one restaurant is expected for this
        // city.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Clicks position 0 on the wrapped ListView, as a user tap would, so the choose screen
        // finishes with its result.
        list.getWrappedList().performItemClick(null, 0, 0);
        back(delivery, choose);
        assertEquals("Пиццерия на Тверской", delivery.restaurantText.getText().toString());
        delivery.nameEdit.setText("Борис");
        delivery.phoneEdit.setText("8 (900) 765-43-21");
        return delivery;
    }

    /**
     * Stores address id 1 for city 1 directly in Realm, so a delivery can be checked without going
     * through the address form.
     */
    private static void addAddress() {
        ServerAddress address = new ServerAddress();
        address.setId(1);
        address.setStreet("ул. Ленина");
        address.setHouse("5");
        address.setCity(1);
        RealmManager.getInstance().addAddress(address);
    }

    private ActivityCheck toCheck(ActivityDelivery delivery) throws InterruptedException {
        delivery.findViewById(R.id.next).performClick();
        // The delivery screen starts the check only after an asynchronous step. peekNext… leaves
        // the request in place for open to take.
        waitFor(() -> shadowOf(delivery).peekNextStartedActivityForResult() != null);
        return open(delivery, ActivityCheck_.class);
    }

    /** Taps "send" and answers the operator question. */
    static void send(ActivityCheck check) {
        check.findViewById(R.id.next).performClick();
        // Uses the latest alert dialog, so this must run right after the tap that shows the
        // operator question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a dialog with this message and gives it. */
    static Dialog awaitMessage(String message) throws InterruptedException {
        // The null check covers the time before any dialog exists. String.valueOf turns a null
        // text into "null" instead of throwing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && message.equals(String.valueOf(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        return ShadowDialog.getLatestDialog();
    }

    private static BasketProductModel line(int dish, int count) {
        // Makes a basket line for this dish id with the given count.
        BasketProductModel product = new BasketProductModel(dish);
        product.setCount(count);
        return product;
    }

    /** Starts the screen the activity has just asked for. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // getNext… consumes the request, so each request can be opened only once. The assertion
        // fails if the activity asked for a different screen.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the same intent hands its extras to the child.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the closed child's result back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        // receiveResult delivers onActivityResult with the child's original intent, result code
        // and result data. Idling then runs whatever the parent posts in response.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }
}
