/*
 * Robolectric tests check promotions as the main screen, the basket and the news section show
 * them. They cover taking a stock into the basket, dish promotions whose condition notice depends
 * on the basket sum, and promo codes that the test server accepts once per account. They also
 * cover pushes that open a promotion and registration started from a promotion page. Setup loads
 * the menu and the user's promotions from a fresh test server, then empties the shared basket.
 * Helpers reach a promotion by starting ActivityMain, tapping a carousel card and taking the
 * current page of the promotions pager. Dialogs are read through ShadowDialog, and asynchronous
 * work is awaited by polling.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import com.google.gson.Gson;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import ru.quarorel.dpsorder.fragments.FragmentActionNew;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides;
import ru.quarorel.dpsorder.fragments.FragmentMainPage;
import ru.quarorel.dpsorder.fragments.FragmentNews;
import ru.quarorel.dpsorder.fragments.FragmentRestaurant;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.stubserver.Records;
import ru.quarorel.dpsorder.stubserver.StandInServer;
import ru.quarorel.dpsorder.utils.Settings;

/** Promotions from the main page's carousel, promo codes and registration from a promotion page. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    private final StandInServer server = TestServer.fresh();
    private final BasketModel1337 basket = BasketModel1337.getInstance();
    /**
     * Kept as a controller so that tests can drive the lifecycle of the main screen as well as
     * read its current fragment.
     */
    private ActivityController<ActivityMain_> main;

    @Before
    public void load() {
        Settings.setCity1337(1, "Москва");
        RealmManager.getInstance().removeLastUpdateTime();
        // As SplashActivity loads them.
        assertTrue(RequestManager.getInstance().getMenu());
        // The result of this call is not asserted. A missing promotion shows up later, when the
        // carousel or a page is read.
        RequestManager.getInstance().getPromotionsForUser();
        basket.clearBasket1337();
    }

    /**
     * Returns "" when there is no dialog, when it is no longer showing, or when it has no message
     * view. Polls that use equals or startsWith therefore never hit a null.
     */
    private static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void addDish(int dish, int count) {
        BasketProductModel line = new BasketProductModel(dish);
        line.setCount(count);
        BasketModel1337.getInstance().addProduct1337(line);
    }

    /** Starts the main page and taps the carousel's card at this position; returns the page shown. */
    private FragmentActionNew openStock(int position) {
        main = Robolectric.buildActivity(ActivityMain_.class).setup();
        RecyclerView carousel = main.get().findViewById(R.id.recycle_picker);
        // The carousel's adapter is set asynchronously. Scrolling and then waiting makes sure the
        // card at this position is laid out before it is tapped.
        waitFor(() -> carousel.getAdapter() != null);
        carousel.scrollToPosition(position);
        waitFor(() -> carousel.findViewHolderForAdapterPosition(position) != null);
        carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_view).performClick();
        // Idling lets the main screen switch to the promotions section before the page is read.
        shadowOf(getMainLooper()).idle();
        return shownPage(main.get());
    }

    /** The promotion page shown on the main screen. */
    private static FragmentActionNew shownPage(ActivityMain activity) {
        return (FragmentActionNew) currentPage(slidesPager(activity));
    }

    /** The pager of the promotions section shown on the main screen. */
    private static ViewPager slidesPager(ActivityMain activity) {
        // The cast fails if the current fragment is not the promotions section.
        return ((FragmentActionSlides) activity.getCurrentFragment()).getView().findViewById(R.id.pager);
    }

    /** The page that this pager shows. */
    private static Fragment currentPage(ViewPager pager) {
        // Asks the pager's adapter for the item at the current position and expects the page
        // already on screen in return.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static String text(FragmentActionNew page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Taps the page's button, types the code into the promo-code dialog and confirms it. */
    private static void enterCode(FragmentActionNew page, String code) {
        page.getView().findViewById(R.id.btn_conditions).performClick();
        // The latest dialog is cast to AlertDialog, so this fails if the tap showed some other
        // dialog or none at all.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills in every field that the email registration form asks for.
     */
    private static RegistrationRequest person(String phone) {
        RegistrationRequest request = new RegistrationRequest();
        request.name = "Анна";
        request.phone = phone;
        request.email = "anna@mail.example";
        request.password = "secret1";
        return request;
    }

    @Test
    public void stockFromTheCarouselGoesIntoTheBasketWithItsDiscount() {
        addDish(11, 4); // 4 x 450, over the stock's 1500
        FragmentActionNew page = openStock(0);
        assertEquals("Скидка 10% на заказ от 1500 ₽", text(page, R.id.title));
        assertEquals("Добавить в корзину", text(page, R.id.btn_conditions));

        page.getView().findViewById(R.id.btn_conditions).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(basket.hasPromotion(1));
        // 4 × 450 = 1800, and 10% off leaves 1620, the sum the menu's basket card must show.
        assertEquals("1620", ((TextView) main.get().findViewById(R.id.card_menu)).getText().toString());
        // The page closes back to the menu.
        assertTrue(main.get().getCurrentFragment() instanceof FragmentMainPage);
    }

    @Test
    public void stockBelowItsSumSendsToTheMenuInstead() {
        addDish(11, 1);
        FragmentActionNew page = openStock(0);
        assertEquals("Перейти в меню", text(page, R.id.btn_conditions));
        page.getView().findViewById(R.id.btn_conditions).performClick();
        shadowOf(getMainLooper()).idle();
        // Below the stock's sum, the button only returns to the menu and adds no promotion.
        assertFalse(basket.hasPromotion(1));
        assertTrue(main.get().getCurrentFragment() instanceof FragmentMainPage);
    }

    @Test
    public void stockBelowItsSumInTheBasketClosesTheBasketForTheMenu() {
        addDish(11, 1);
        ActivityBasket basketScreen = Robolectric.buildActivity(ActivityBasket_.class).setup().get();
        RecyclerView carousel = basketScreen.findViewById(R.id.recycle_picker);
        // The basket screen has its own carousel and pager, and they are read the same way as on
        // the main screen.
        waitFor(() -> carousel.findViewHolderForAdapterPosition(0) != null);
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        shadowOf(getMainLooper()).idle();
        FragmentActionNew page = (FragmentActionNew) currentPage(basketScreen.findViewById(R.id.pager));
        assertEquals("Перейти в меню", text(page, R.id.btn_conditions));
        page.getView().findViewById(R.id.btn_conditions).performClick();
        // Inside the basket, "go to menu" finishes the basket and starts no new screen, so the
        // menu below is shown.
        assertTrue(basketScreen.isFinishing());
        assertNull(shadowOf(basketScreen).getNextStartedActivity());
    }

    /**
     * Stores a promotion of these dishes whose one condition is an order from 1000 ₽; it has no
     * result action of its own, as the server may send it.
     */
    private static void storeDishPromotion(int id, int type, String dishes) {
        // Gson accepts this single-quoted JSON. min_sum is in kopecks: 100000 is 1000 ₽.
        Promotion1337 promotion = new Gson().fromJson("{'id': " + id + ", 'type': " + type + ", 'name': 'Морс за 1 ₽',"
                + " 'order_by': 0, 'conditions': [{'id': 9, 'type': 0, 'min_sum': 100000}], 'promo_dishes': [" + dishes + "]}",
                Promotion1337.class);
        // copyToRealmOrUpdate replaces any stored promotion with the same id, so a repeated id
        // overwrites it.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(promotion));
    }

    @Test
    public void dishPromotionShowsItsConditionOnlyWhileUnmet() {
        // One dish, the order over the sum: no condition left to show.
        addDish(11, 4);
        // Four of dish 11 come to 1800 ₽, above the 1000 ₽ condition, so the conditions block must
        // be hidden.
        storeDishPromotion(7, 2, "{'item': 21, 'promo_price': 100}");
        FragmentActionNew page = openStock(0);
        assertEquals("Морс за 1 ₽", text(page, R.id.title));
        assertEquals(View.GONE, page.getView().findViewById(R.id.conditions).getVisibility());

        // Two dishes in the news, the order under the sum: the notice is shown.
        basket.clearBasket1337();
        addDish(21, 1);
        // A single dish 21 stays under 1000 ₽, so this two-dish promotion, opened as a news event,
        // must show its unmet-condition notice.
        storeDishPromotion(8, 0, "{'item': 21, 'promo_price': 100}, {'item': 12, 'promo_price': 100}");
        main = RestaurantBookingSettingsTest.openSection(R.string.side_menu_news);
        ViewPager pager = slidesPager(main.get());
        pager.setCurrentItem(pager.getAdapter().getCount() - 2, false); // the first event
        shadowOf(getMainLooper()).idle();
        Fragment event = currentPage(pager);
        assertEquals(View.VISIBLE, event.getView().findViewById(R.id.no_action_single).getVisibility());
    }

    @Test
    public void eventSlidDownInTheNewsFromTheSideMenuReturnsToTheMenu() {
        main = RestaurantBookingSettingsTest.openSection(R.string.side_menu_news);
        assertEquals("Новости и акции", main.get().getTitle().toString());
        ViewPager pager = slidesPager(main.get());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false); // the event, after the stocks
        shadowOf(getMainLooper()).idle();
        Fragment event = currentPage(pager);
        assertTrue(event instanceof FragmentNews);

        // A drag from the page's top to its bottom.
        View panel = event.getView().findViewById(com.r0adkll.slidr.R.id.slidable_panel);
        // One down time serves the whole gesture, and each event's time grows with y.
        long down = SystemClock.uptimeMillis();
        // Moves down in 40 px steps. The first event is DOWN and the rest are MOVE, and y + 1
        // keeps the pointer inside the panel.
        for (int y = 0, action = MotionEvent.ACTION_DOWN; y <= panel.getHeight(); y += 40, action = MotionEvent.ACTION_MOVE) {
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down + y, action, 100, y + 1, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(down, down + panel.getHeight(), MotionEvent.ACTION_UP, 100, panel.getHeight(), 0));
        // Runs at most 100 frames of 16 ms, about 1.6 s, calling computeScroll each frame so the
        // slide animation can finish and close the page.
        for (int i = 0; i < 100 && !(main.get().getCurrentFragment() instanceof FragmentMainPage); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
        assertTrue(main.get().getCurrentFragment() instanceof FragmentMainPage);
        assertFalse(main.get().isFinishing());
        assertEquals("Меню", main.get().getTitle().toString());
    }

    @Test
    public void sectionOpenedAfterTheNewsShowsItsOwnTitle() {
        main = RestaurantBookingSettingsTest.openSection(R.string.side_menu_news);
        RestaurantBookingSettingsTest.openSection(main.get(), R.string.side_menu_restaurants);
        assertEquals("Рестораны", main.get().getTitle().toString());
        assertTrue(main.get().getCurrentFragment() instanceof FragmentRestaurant);
        // Opening another section hides the sections view left over from the news.
        assertEquals(View.GONE, main.get().findViewById(R.id.sections).getVisibility());
    }

    @Test
    public void promotionPushWithTheBasketInFrontOpensOnceTheMainScreenIsBack() {
        main = Robolectric.buildActivity(ActivityMain_.class).setup();
        // Reproduces the lifecycle order of starting the basket over the main screen: main pauses,
        // the basket comes up, then main stops. The push therefore arrives while main is stopped.
        main.get().openBasket();
        ActivityController<ActivityBasket_> basketScreen =
                Robolectric.buildActivity(ActivityBasket_.class, shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        basketScreen.setup();
        main.stop();
        Launcher.push("type", "PROMOTION_INTENT", "promo_action", "2");

        // On the way back the basket pauses, main restarts and resumes, and the basket is
        // destroyed. Idling lets main show the promotion held for it.
        basketScreen.pause();
        main.restart().start().resume();
        basketScreen.stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals("Подарок за регистрацию", text(shownPage(main.get()), R.id.title));
        // The basket closed, the main screen still takes the next push: the app is not started anew.
        Launcher.push("type", "PROMOTION_INTENT", "promo_action", "2");
        // Nothing is started from the application context, which shows that the live main screen
        // took the second push itself.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void promotionPushOpensThePromotionOnTheMainScreenOrStartsTheAppAtIt() throws Exception {
        main = Robolectric.buildActivity(ActivityMain_.class).setup();
        Launcher.push("type", "PROMOTION_INTENT", "promo_action", "2");
        // While the main screen is alive, the push opens the promotion at once.
        assertEquals("Подарок за регистрацию", text(shownPage(main.get()), R.id.title));

        // With no screen open, the push starts the app, whose main screen opens the promotion.
        main.pause().stop().destroy();
        // With main destroyed, the push starts an activity from the application context. The
        // splash screen is built from that intent, and Launcher.next gives the intent the splash
        // screen starts in turn.
        Launcher.push("type", "PROMOTION_INTENT", "promo_action", "2");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity_.class, start).setup().get();
        main = Robolectric.buildActivity(ActivityMain_.class, Launcher.next(splash)).setup();
        ActivityMain opened = main.get();
        waitFor(() -> opened.getCurrentFragment() instanceof FragmentActionSlides);
        assertEquals("Подарок за регистрацию", text(shownPage(opened), R.id.title));
        // Back on the menu, it is not opened again, nor once the screen is recreated.
        opened.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(opened.getCurrentFragment() instanceof FragmentMainPage);
        main.recreate();
        RecyclerView carousel = main.get().findViewById(R.id.recycle_picker);
        // Waiting for the recreated screen's carousel makes sure it has loaded before the check
        // that it did not reopen the promotion.
        waitFor(() -> carousel.getAdapter() != null);
        assertTrue(main.get().getCurrentFragment() instanceof FragmentMainPage);
    }

    @Test
    public void promoCodeIsCheckedByTheServerAndUsedOnce() {
        RegistrationRequest anna = person("+79001234567");
        // A saved account makes the server record the used code against that account.
        ActivityRegistration.saveAccount(RequestManager.getInstance().sendRegistration(anna).getApiKey(), anna, false);
        // The card at position 1 is the promotion that takes a promo code.
        FragmentActionNew page = openStock(1);

        enterCode(page, "ПОКА");
        waitFor(() -> lastMessage().equals("Промокод неверный или уже использован"));
        // Surrounding spaces and lower case are accepted, and the server is expected to record the
        // code trimmed and upper-cased, as "ПРИВЕТ".
        enterCode(page, " привет ");
        waitFor(() -> lastMessage().equals("Промокод принят"));
        assertTrue(server.accounts().get(0).usedPromoCodes.contains("ПРИВЕТ"));

        // The page itself asks no more for this promotion...
        page.getView().findViewById(R.id.btn_conditions).performClick();
        // The message is read without waiting, so it is expected straight from the tap, with no
        // server round trip.
        assertEquals("Вы уже ввели промокод этой акции", lastMessage());
        // ...and once the app forgets it (the flag toggles back), the server refuses the used code.
        Settings.setActionUse("2");
        enterCode(page, "ПРИВЕТ");
        waitFor(() -> lastMessage().equals("Промокод неверный или уже использован"));
    }

    @Test
    public void userWithoutAccountRegistersFromAPromotion() {
        FragmentActionNew page = openStock(2);
        // With no saved account, the card at position 2 offers registration.
        assertEquals("Зарегистрироваться", text(page, R.id.btn_conditions));
        page.getView().findViewById(R.id.btn_conditions).performClick();

        // The tap asks for the registration screen for a result, and that request's intent is used
        // to build it.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityRegistration_ registration = Robolectric.buildActivity(ActivityRegistration_.class, started).setup().get();
        registration.name.setText("Анна");
        registration.phone.setText("8 (900) 123-45-67");
        registration.email.setText("anna@mail.example");
        registration.password.setText("secret1");
        registration.findViewById(R.id.register).performClick();
        waitFor(registration::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        Records.Account account = server.accounts().get(0);
        assertEquals("+79001234567", account.phone);
        assertEquals("anna@mail.example", account.email);
        assertEquals(account.apiKey, Settings.getApiKey());
        assertFalse(Settings.isAnonymous());
        // The push token reaches the server after registration, so the test polls until the saved
        // player id matches the token the server recorded.
        waitFor(() -> Settings.getFirebasePlayerId().equals(account.firebaseToken));
        // Back on the page, the promotion can now be taken.
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        main.pause().resume();
        assertEquals("Добавить в корзину", text(page, R.id.btn_conditions));
    }

    @Test
    public void userWithoutAccountRegistersBySmsFromThePromoCodePromotion() {
        // Without an account, the promo-code promotion leads to SMS registration rather than the
        // email form.
        FragmentActionNew page = openStock(1);
        page.getView().findViewById(R.id.btn_conditions).performClick();

        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivitySMSRegistration_ registration = Robolectric.buildActivity(ActivitySMSRegistration_.class, started).setup().get();
        registration.name.setText("Анна");
        registration.phone.setText("8 (900) 123-45-67");
        registration.findViewById(R.id.get_code).performClick();
        // The code field appears once sending the code succeeds. The code is then read from the
        // server for that number.
        waitFor(() -> registration.code_container.getVisibility() == View.VISIBLE);
        String code = server.smsCode("+79001234567");

        // A leading "0" makes the code wrong, so confirmation must fail and the server must create
        // no account.
        registration.sms_code.setText("0" + code);
        registration.findViewById(R.id.confirm).performClick();
        waitFor(() -> lastMessage().startsWith("Не удалось подтвердить код"));
        assertTrue(server.accounts().isEmpty());

        registration.sms_code.setText(code);
        registration.findViewById(R.id.confirm).performClick();
        waitFor(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        Records.Account account = server.accounts().get(0);
        assertEquals("+79001234567", account.phone);
        assertEquals("Анна", account.name);
        assertEquals(account.apiKey, Settings.getApiKey());
    }

    @Test
    public void registrationWithATakenPhoneIsRefused() {
        RequestManager.getInstance().sendRegistration(person("+79001234567"));
        // The form is opened with the promo extra, as a promotion page would open it.
        ActivityRegistration_ registration = Robolectric.buildActivity(ActivityRegistration_.class,
                ActivityRegistration_.intent(RuntimeEnvironment.getApplication()).promo(true).get()).setup().get();
        registration.name.setText("Борис");
        // The number already registered, typed in another format, must be refused as taken. The
        // screen stays open and no API key is saved.
        registration.phone.setText("+7 900 123 45 67");
        registration.email.setText("boris@mail.example");
        registration.password.setText("secret2");
        registration.findViewById(R.id.register).performClick();
        waitFor(() -> lastMessage().startsWith("Не удалось зарегистрироваться"));
        assertFalse(registration.isFinishing());
        assertTrue(TextUtils.isEmpty(Settings.getApiKey()));
    }
}
