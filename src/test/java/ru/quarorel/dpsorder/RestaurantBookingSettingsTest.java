/*
 * Robolectric tests drive the main screen's side menu, the restaurant list and choice, the booking
 * form and the city setting against a local test server. A fresh test instance resets that server
 * through its field before load() stores the menu and restaurants, and forgetPosition() drops the
 * PositionManager singleton around every test. The helpers act by taps and then idle the main
 * looper so that posted work runs before assertions. start() checks which screen an intent targets
 * and builds it, which chains screens as the app would. Launcher.waitFor polls for results that
 * arrive from the server asynchronously.
 */
package ru.quarorel.dpsorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quarorel.dpsorder.Launcher.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.quarorel.dpsorder.dialogs.DialogBookingDate;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.stubserver.Records.Entry;
import ru.quarorel.dpsorder.stubserver.StandInServer;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class RestaurantBookingSettingsTest {
    private final StandInServer server = TestServer.fresh();

    /**
     * Loads the menu and the restaurants as the splash does (without a menu, screens other than
     * the main one send the app back to the splash).
     */
    @Before
    public void load() {
        // The store survives between tests, so the last update time is cleared first so that
        // getMenu fetches from the freshly reset server again.
        RealmManager.getInstance().removeLastUpdateTime();
        // getMenu reports success as a boolean, so a failed menu download stops the test here
        // instead of in some screen. The restaurant download is not checked; tests that need
        // restaurants wait for three rows instead.
        assertTrue(RequestManager.getInstance().getMenu());
        RequestManager.getInstance().getRestaurants();
    }

    /**
     * PositionManager lives as long as the process: each test starts it anew, on its own
     * application, and leaves no position behind.
     */
    @Before
    @After
    public void forgetPosition() {
        // The private static "mInstance" is set to null by reflection, so the name must match
        // PositionManager's field. Because the method runs both before and after each test, no
        // test inherits a manager bound to another test's application.
        ReflectionHelpers.setStaticField(PositionManager.class, "mInstance", null);
    }

    @Test
    public void restaurantListShowsTheServersRestaurantsAndOpensOne() throws Exception {
        // City 2 is chosen with no position granted, so the list's order comes from the city and
        // puts Podolsk's restaurant first.
        Settings.setCity1337(2, "Подольск");
        ActivityController<ActivityMain_> controller = openSection(R.string.side_menu_restaurants);
        ActivityMain main = controller.get();
        final ListView list = ((StickyListHeadersListView) main.findViewById(R.id.listRestaurant)).getWrappedList();
        // Restaurants load asynchronously, so the wait ends only once the adapter exists and holds
        // the three restaurants the server returns.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The screen asks for both location permissions in this order. The test never grants them,
        // which is why no position is used.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Without a position, the chosen city's restaurant comes first.
        assertEquals("Пиццерия в Подольске", name(list, 0));
        assertEquals("Пиццерия на Тверской", name(list, 1));

        // Row 1 is the Tverskaya restaurant, so the started intent must name
        // ActivityInfoRestaurant_ and its page must show that restaurant's name, address and
        // phones.
        shadowOf(list).performItemClick(1);
        Activity page = start(shadowOf(main).getNextStartedActivity(), ActivityInfoRestaurant_.class);
        assertEquals("Пиццерия на Тверской", text(page, R.id.restaurant_name));
        assertEquals("ул. Тверская, 7", text(page, R.id.restaurant_address));
        // The first child of phones_layout is the first phone number. Tapping it must start an
        // activity whose data is a tel: URI of that number.
        TextView phone = (TextView) ((ViewGroup) page.findViewById(R.id.phones_layout)).getChildAt(0);
        assertEquals("+74950000001", phone.getText().toString());
        phone.performClick();
        assertEquals("tel:+74950000001", shadowOf(page).getNextStartedActivity().getData().toString());
    }

    @Test
    public void restaurantChoiceAndListWithoutPositionOrCityShowEveryRestaurant() {
        // The choice screen is built without extras. Both it and the main list must reach three
        // rows, so neither the choice nor the list may filter out any restaurant when there is no
        // city or position.
        ActivityRestaurantChoose choose = Robolectric.buildActivity(ActivityRestaurantChoose_.class).setup().get();
        final ListView list = choose.list.getWrappedList();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ActivityMain main = openSection(R.string.side_menu_restaurants).get();
        ListView restaurants = ((StickyListHeadersListView) main.findViewById(R.id.listRestaurant)).getWrappedList();
        waitFor(() -> restaurants.getAdapter() != null && restaurants.getAdapter().getCount() == 3);
    }

    @Test
    public void restaurantListFollowsTheNearestAsThePositionChanges() {
        // The permission is granted and the network provider is enabled with a last known fix in
        // Podolsk, so the list is sorted by distance from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(55.4312, 37.5447)); // Podolsk
        ActivityController<ActivityMain_> controller = openSection(R.string.side_menu_restaurants);
        ActivityMain main = controller.get();
        final ListView list = ((StickyListHeadersListView) main.findViewById(R.id.listRestaurant)).getWrappedList();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Пиццерия в Подольске", name(list, 0));

        // simulateLocation only delivers the update. Idling the main looper lets the re-sort run
        // before rows are read, after which Tverskaya is nearest and Podolsk, the farthest of
        // three, sits at index 2.
        shadowOf(locations).simulateLocation(at(55.7558, 37.6176)); // central Moscow
        shadowOf(getMainLooper()).idle();
        assertEquals("Пиццерия на Тверской", name(list, 0));
        assertEquals("Пиццерия в Подольске", name(list, 2));

        // Back from another screen, the list follows the position again.
        controller.pause().resume();
        // After pause and resume, a second update must still re-sort the list, which shows that
        // the position is followed again once the screen is back.
        shadowOf(locations).simulateLocation(at(55.4312, 37.5447));
        shadowOf(getMainLooper()).idle();
        assertEquals("Пиццерия в Подольске", name(list, 0));
    }

    /**
     * The fix comes from the network provider, the same one the test enables, and only latitude
     * and longitude are set.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void deliveryConditionsKeepTheirPageWhenAPictureOfItFails() {
        ActivityMain main = openSection(R.string.side_menu_delivery_conditions).get();
        WebView page = main.findViewById(R.id.web_view);
        // A dynamic proxy stands for the failed request. getUrl returns a picture's URL, and every
        // other method answers false, so isForMainFrame reports a sub-resource.
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://shop.example/logo.png") : false);
        // The error object itself is null. A null last load data means the client did not swap the
        // page for content of its own because one picture failed.
        shadowOf(page).getWebViewClient().onReceivedError(page, picture, null);
        assertNull(shadowOf(page).getLastLoadData());
    }

    @Test
    public void bookingReachesTheServerWithItsRestaurantTimeAndGuests() throws Exception {
        // fillBooking has already tapped the restaurant field, so a chooser intent is waiting to
        // be started for a result.
        ActivityReservation booking = fillBooking("900 123-45-67");
        // A restaurant that takes no bookings is refused in the choice, which stays open.
        Intent chooser = shadowOf(booking).getNextStartedActivityForResult().intent;
        ActivityRestaurantChoose choose = (ActivityRestaurantChoose) start(chooser, ActivityRestaurantChoose_.class);
        final ListView list = choose.list.getWrappedList();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Row 1 shows its restaurant_note, marking the restaurant that takes no bookings.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.restaurant_note).getVisibility());
        shadowOf(list).performItemClick(1);
        assertEquals(booking.getString(R.string.booking_off_restaurant),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(choose.isFinishing());
        shadowOf(list).performItemClick(0);
        assertTrue(choose.isFinishing());
        // Robolectric does not deliver activity results by itself, so the chooser's result intent
        // is handed back to the booking screen by hand.
        shadowOf(booking).receiveResult(chooser, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals("Пиццерия на Тверской", booking.restaurants.getText().toString());

        // Tomorrow at 19:30 with seconds and milliseconds zeroed, so the time picked to the minute
        // equals when.getTimeInMillis() exactly, which is the value the server must receive.
        Calendar when = tomorrowEvening();
        pick(openDate(booking), when);
        booking.findViewById(R.id.reserve).performClick();
        // Reserving sends the request asynchronously, so the test waits until the server has
        // recorded a booking.
        waitFor(() -> !server.bookings().isEmpty());
        Entry sent = server.bookings().get(0);
        // Restaurant id 1 is Tverskaya, and the guest count, name and comment are the values
        // fillBooking typed.
        assertEquals("1", sent.get("rest_id"));
        assertEquals(String.valueOf(when.getTimeInMillis()), sent.get("time"));
        assertEquals("4", sent.get("count"));
        assertEquals("Анна", sent.get("name"));
        assertEquals("У окна", sent.get("comment"));
        String success = booking.getString(R.string.booking_success_message);
        waitFor(() -> success.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void bookingWithAWrongPhoneOrAPastTimeOrRefusedShowsItsMessage() throws Exception {
        ActivityReservation booking = fillBooking("12345");
        // The chooser screen is skipped: an intent with the "restaurant_id" and "text" extras the
        // booking screen reads is returned as if Tverskaya were picked.
        Intent chosen = new Intent().putExtra("restaurant_id", 1).putExtra("text", "Пиццерия на Тверской");
        shadowOf(booking).receiveResult(shadowOf(booking).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, chosen);
        DialogBookingDate dialog = openDate(booking);
        Calendar now = Calendar.getInstance();
        // The current moment, taken to the minute, counts as past, so a toast appears and the date
        // field stays empty. Tomorrow evening is then accepted.
        pick(dialog, now);
        assertEquals(booking.getString(R.string.booking_date_in_past), ShadowToast.getTextOfLatestToast());
        assertEquals("", booking.date.getText().toString());
        pick(dialog, tomorrowEvening());
        assertFalse(booking.date.getText().toString().isEmpty());

        // With the phone "12345" and everything else valid, reserving only sets the wrong-format
        // error on the phone field.
        booking.findViewById(R.id.reserve).performClick();
        assertEquals(booking.getString(R.string.wrong_phone_format), booking.phone.getError().toString());

        // Too many guests for the server: its refusal is shown and nothing is booked.
        booking.phone.setText("9001234567");
        // With a valid phone and 25 guests, the request reaches the server. The server refuses it,
        // so the default error dialog appears, no booking is recorded and the screen stays open.
        booking.people.setText("25");
        booking.findViewById(R.id.reserve).performClick();
        String refusal = booking.getString(R.string.booking_default_error);
        waitFor(() -> refusal.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(server.bookings().isEmpty());
        assertFalse(booking.isFinishing());
    }

    @Test
    public void cityChangedInSettingsIsKept() throws Exception {
        Settings.setCity1337(1, "Москва");
        ActivityController<ActivityMain_> controller = openSection(R.string.side_menu_settings);
        ActivityMain main = controller.get();
        // The settings page shows the city name stored in Settings.
        assertEquals("Москва", text(main, R.id.city_settings));
        main.findViewById(R.id.city).performClick();
        ActivityCity city = (ActivityCity) start(shadowOf(main).getNextStartedActivity(), ActivityCity_.class);
        // The city list holds the two cities. Tapping position 1 picks Podolsk, stores id 2 and
        // finishes the city screen.
        waitFor(() -> city.list.getAdapter().getCount() == 2);
        shadowOf(city.list).performItemClick(1);
        assertTrue(city.isFinishing());
        assertEquals(Integer.valueOf(2), Settings.getCityId1337());

        // The settings page reads the city again on resume, so pause and resume stand for coming
        // back from the city screen.
        controller.pause().resume();
        assertEquals("Подольск", text(main, R.id.city_settings));
    }

    /**
     * Starts the main screen and taps the side menu's line with the given title.
     */
    static ActivityController<ActivityMain_> openSection(int title) {
        // setup() takes the activity through create, start, resume and visible, so the side menu
        // and its adapter exist before they are searched.
        ActivityController<ActivityMain_> controller = Robolectric.buildActivity(ActivityMain_.class).setup();
        openSection(controller.get(), title);
        return controller;
    }

    /** Taps the side menu's line with the given title on the main screen. */
    static void openSection(ActivityMain main, int title) {
        ListView sideMenu = main.findViewById(R.id.side_menu);
        // Each item's toString() is compared with the resolved title, and every match is clicked.
        // If no item matches, nothing happens and the test fails only at a later assertion.
        for (int i = 0; i < sideMenu.getAdapter().getCount(); i++) {
            if (sideMenu.getAdapter().getItem(i).toString().equals(main.getString(title))) {
                shadowOf(sideMenu).performItemClick(i);
            }
        }
        // Idling lets the section's fragment and its posted work finish before the caller reads
        // views.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Opens the booking screen, fills name, phone, guests and comment, and taps the restaurant
     * field (which starts the restaurant choice).
     */
    private ActivityReservation fillBooking(String phone) {
        // Moscow is stored before the screen is built, so Settings holds a city when the booking
        // screen starts.
        Settings.setCity1337(1, "Москва");
        ActivityReservation booking = Robolectric.buildActivity(ActivityReservation_.class).setup().get();
        booking.name.setText("Анна");
        booking.phone.setText(phone);
        booking.people.setText("4");
        booking.commentary.setText("У окна");
        booking.restaurants.performClick();
        return booking;
    }

    private static DialogBookingDate openDate(ActivityReservation booking) {
        booking.date.performClick();
        shadowOf(getMainLooper()).idle();
        // Idling commits the shown dialog, and it is taken as the first fragment, which assumes
        // the booking screen holds no other fragment.
        return (DialogBookingDate) booking.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Sets the date dialog's pickers to the given moment (to the minute) and confirms.
     */
    private static void pick(DialogBookingDate dialog, Calendar when) {
        ((DatePicker) dialog.getView().findViewById(R.id.date_picker)).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        // DatePicker months are zero-based like Calendar.MONTH, so the fields pass straight
        // through. Only hour and minute are set here, so seconds never reach the dialog.
        TimePicker time = dialog.getView().findViewById(R.id.time_picker);
        time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(when.get(Calendar.MINUTE));
        dialog.getView().findViewById(R.id.booking_date_ok).performClick();
        // Idling after OK lets the screen apply the chosen moment or show its past-date toast
        // before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private static Calendar tomorrowEvening() {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, 19);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        return when;
    }

    private static Activity start(Intent intent, Class<? extends Activity> expected) {
        // The intent must name an explicit component; one without it would throw here on
        // getComponent(). A class mismatch fails the assertion before the activity is built.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static String name(ListView list, int position) {
        // A new row view is requested from the adapter with no view to reuse, so any position can
        // be read, whether or not it is laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.restaurant_name)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
