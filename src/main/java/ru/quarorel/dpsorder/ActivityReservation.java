/*
 * Collects a table booking (name, phone, restaurant, date and time, guest count and an optional
 * comment), sends it to the server on a background thread and shows the outcome in a dialog.
 * initActivity marks the five mandatory fields. It also pre-fills the name and phone from the
 * saved account, and the restaurant when exactly one is saved. The restaurant comes back through
 * onActivityResult from the chooser started with request code RESTAURANT, and the date arrives
 * through setDate, which also stores fixedDate. onReserve validates the fields, the phone format
 * and the guest count, then shows progress and calls sendReserveRequest. That method passes the
 * server response to onSendReserveRequest on the UI thread, which hides the progress and shows the
 * dialog.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.quarorel.dpsorder.dialogs.DialogBookingDate_;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.BookingResponse;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_reservation)
public class ActivityReservation extends BaseDPSOrderActivity {
    @ViewById
    EditText commentary;
    @ViewById
    EditText name;
    @ViewById
    EditText phone;
    @ViewById
    TextView restaurants;
    @ViewById
    EditText people;
    @ViewById
    TextView date;
    @ViewById
    TextView personal_data_text_view;

    @StringArrayRes(R.array.month_capital)
    String[] monthCapital;

    /**
     * Booking instant in the zone of the picked Calendar, set only by a non-null setDate and read
     * by sendReserveRequest as epoch milliseconds.
     */
    private DateTime fixedDate;

    /**
     * Tag value that isEmpty compares against; only views carrying this tag are reported as empty
     * and given an error.
     */
    static final String REQUIRED = "Required";
    /**
     * Request code passed to the restaurant chooser and matched in onActivityResult.
     */
    public static final int RESTAURANT = 2;

    /**
     * Id sent with the booking; it stays 0 until a single saved restaurant is preselected or the
     * chooser returns one, and it is -1 if the result lacks the "restaurant_id" extra.
     */
    private int restId;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // показывать кнопку

        // On API 21 and later the public constructor taking a country code is used; below that the
        // same String constructor is reached through reflection and made accessible, and if
        // reflection fails the trace is printed and the phone field is left unformatted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher(Locale.US.getCountry()));
        } else {//for API < 21
            try {
                Class<?> mClass = PhoneNumberFormattingTextWatcher.class;
                Constructor<?> mConstruct = mClass.getDeclaredConstructor(String.class);
                mConstruct.setAccessible(true);
                Object mObject = mConstruct.newInstance(Locale.US.getCountry());
                phone.addTextChangedListener((PhoneNumberFormattingTextWatcher) mObject);

            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        String personalDataText = getString(R.string.processing_personal_data);
        String personalDataLink = getString(R.string.processing_personal_data_link);

        // The link text follows one space, so both spans start at personalDataText.length() + 1
        // and cover only the link: with a 10-character text the underline and colour run from
        // index 11 to the end.
        Spannable spannable = new SpannableString(personalDataText + " " + personalDataLink);
        spannable.setSpan(new UnderlineSpan(), personalDataText.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.terms_of_use_link_color)),
                personalDataText.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        personal_data_text_view.setText(spannable);

        // The comment field is left untagged, so it may stay blank while these five block the
        // booking when empty.
        name.setTag(REQUIRED);
        phone.setTag(REQUIRED);
        restaurants.setTag(REQUIRED);
        date.setTag(REQUIRED);
        people.setTag(REQUIRED);

        List<Restaurant> bookingRestaurants = RequestManager.getInstance().getSavedRestaurants();

        // With zero or several saved restaurants the field stays empty and the user must open the
        // chooser.
        if(bookingRestaurants.size() == 1) {
            Restaurant bookingRestaurant = bookingRestaurants.get(0);
            restaurants.setText(bookingRestaurant.name);
            restId = bookingRestaurant.id;
        }

        Account account = Settings.getAccount();
        if(account != null) {
            name.setText(account.first_name);
            // Only the first "+7" is removed, so the field holds the number without it;
            // sendReserveRequest prepends the phone_prefix string again when sending.
            phone.setText(account.phone.replaceFirst("\\+7", ""));
        }
    }

    @Click(R.id.personal_data_text_view)
    void license(){
        Brand brand = Settings.getBrand();

        // Multibrand builds with a saved brand append the brand id as an extra path segment;
        // otherwise the plain agreement address is opened.
        String url = "https://brand.example/agreement" + ((BuildConfig.MULTIBRAND && brand != null) ? "/" + brand.id : "");

        ActivityWebView_.intent(this).url(url).name(getString(R.string.agreement)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.RESERVATION_PAGE);
    }

    @Click(R.id.reserve)
    void onReserve() {
        // Checks run in field order and stop at the first empty mandatory field, so only that
        // field gets an error and the toast is shown once.
        if (isEmpty(name)) {
            return;
        }
        if (isEmpty(phone)) {
            return;
        }

        if (isEmpty(restaurants)) {
            return;
        }

        if (isEmpty(date)) {
            return;
        }

        if (isEmpty(people)) {
            return;
        }


        // The format check runs only once every mandatory field is filled, so the format error
        // never lands on an empty phone field.
        if (!Utils.isPhone(phone.getText().toString())) {
            phone.setError(getString(R.string.wrong_phone_format));
            return;
        }

        // The count is parsed as a long so that values beyond the int range can reach the
        // threshold comparisons below. A count too long for a long counts as the largest.
        long peopleCount;
        try {
            peopleCount = Long.parseLong(people.getText().toString());
        } catch (NumberFormatException e) {
            peopleCount = Long.MAX_VALUE;
        }

        // An exact match with the threshold shows the yes/no variant and a larger count shows the
        // plain variant; neither sends anything. Any smaller count, including zero or negative, is
        // sent: "12" gives 12 and a request, while "abc" or a 20-digit number becomes
        // Long.MAX_VALUE and shows the plain variant.
        if(peopleCount == 7831415926L) {
            showPopulationDialog(true);
        } else if(peopleCount > 7831415926L) {
            showPopulationDialog(false);
        } else {
            // This progress indicator is hidden in onSendReserveRequest once the background call
            // has returned.
            Utils.showProgress(this);
            sendReserveRequest();
        }
    }

    @Click(R.id.restaurants)
    void chooseRestaurant() {
        ActivityRestaurantChoose_.intent(this).fromActivityReservation(true).startForResult(RESTAURANT);
    }

    @Click
    void date() {
        // The dialog is shown with an empty tag, and any exception from show is printed instead of
        // closing the screen.
        DialogBookingDate_ dateDialog = new DialogBookingDate_();
        dateDialog.setStyle(DialogBookingDate_.STYLE_NO_TITLE, R.style.dialog_style);
        try {
            dateDialog.show(getSupportFragmentManager(), "");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A non-null calendar fills both the visible text and fixedDate. Null clears the text and sets
     * an error. Because the text is non-empty only after a non-null call, onReserve's emptiness
     * check keeps fixedDate from being sent while unset.
     */
    public void setDate(Calendar calendar){
        if(calendar != null) {
            date.setText(getDateString(calendar));
            date.setError(null);

            // The Calendar's own zone id is turned into a Joda zone so fixedDate keeps both the
            // instant and the zone the date was picked in.
            String id = calendar.getTimeZone().getID();

            DateTimeZone timeZone = DateTimeZone.forID(id);
            fixedDate = new DateTime(calendar.getTimeInMillis(), timeZone);
        }
        else{
            date.setText("");
            date.setError(getString(R.string.booking_date_must_be_specified));
        }
    }

    /**
     * Formats the date through the date_pattern string with the arguments day, month name, year,
     * hour and minute. For example, the 5th, Calendar.MARCH, 18:30 gives 5, monthCapital[2], the
     * year, 18 and 30.
     */
    private String getDateString(Calendar calendar){
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        String month = "";
        // Calendar months are indexed 0 to 11, so monthCapital must hold twelve names in calendar
        // order.
        switch (calendar.get(Calendar.MONTH)){
            case Calendar.JANUARY: month = monthCapital[0]; break;
            case Calendar.FEBRUARY: month = monthCapital[1]; break;
            case Calendar.MARCH: month = monthCapital[2]; break;
            case Calendar.APRIL: month = monthCapital[3]; break;
            case Calendar.MAY: month = monthCapital[4]; break;
            case Calendar.JUNE: month = monthCapital[5]; break;
            case Calendar.JULY: month = monthCapital[6]; break;
            case Calendar.AUGUST: month = monthCapital[7]; break;
            case Calendar.SEPTEMBER: month = monthCapital[8]; break;
            case Calendar.OCTOBER: month = monthCapital[9]; break;
            case Calendar.NOVEMBER: month = monthCapital[10]; break;
            case Calendar.DECEMBER: month = monthCapital[11]; break;
        }

        return getString(R.string.date_pattern, day, month, year, hours, minutes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is read, so backing out of the chooser keeps the previous restaurant text
        // and restId; the "restaurant_id" and "text" keys match those the chooser puts in its
        // result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESTAURANT: {
                    restId = data.getIntExtra("restaurant_id", -1);
                    restaurants.setText(data.getStringExtra("text"));
                    break;
                }
            }
        }
        // The superclass still receives every result, including the handled one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    /**
     * Returns true only for an empty view tagged REQUIRED, after setting an error on it and
     * showing the required-fields toast; an empty untagged view returns false.
     */
    public boolean isEmpty(TextView v) {
        if (TextUtils.isEmpty(v.getText().toString())) {
            if (REQUIRED.equals(v.getTag())) {
                v.setError(getString(R.string.hint_necessary));
                Utils.showRequiredFieldsToast(this);
                return true;
            }
        }
        return false;
    }

    @Background
    void sendReserveRequest() {
        // Runs off the UI thread. The phone is sent as phone_prefix plus the field text, and the
        // guest count is parsed again, which succeeds because onReserve has already sent
        // non-numeric and oversized text to the dialog.
        BookingResponse reservationResponse = RequestManager.getInstance().addReservation(name.getText().toString(),
                getString(R.string.phone_prefix) + phone.getText().toString(), "", fixedDate.getMillis(),
                Long.parseLong(people.getText().toString()), restId, commentary.getText().toString());
        onSendReserveRequest(reservationResponse);
    }

    @UiThread
    void onSendReserveRequest(BookingResponse reservationResponse) {
        // Three outcomes: success shows a dialog whose OK finishes the activity; a server refusal
        // shows clearReason's message and keeps the form for another try; a null response is
        // treated as an unreachable server. All three dialogs are non-cancelable, so only OK
        // dismisses them.
        Utils.hideProgress();

        if (reservationResponse != null) {
            if (reservationResponse.success) {
                trackEvent(AnalyticsEventCategory.RESERVATION, AnalyticsEvents.USER_RESERVED);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null);
                builder.setMessage(R.string.booking_success_message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                        finish();
                    }
                });
                builder.create().show();
            } else {
                trackEvent(AnalyticsEventCategory.RESERVATION, AnalyticsEvents.ERROR_USER_RESERVATION);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null);
                builder.setMessage(clearReason(reservationResponse.reason));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                    }
                });
                builder.create().show();
                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_ERROR_RESERVATION_DIALOG);
            }

        } else {
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(R.string.no_internet_connection);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                }
            });
            builder.create().show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        }
    }

    /**
     * Maps the server reason code to an index and then the index to a message: "BOOKING_OFF" gives
     * 2 and booking_off. WRONG_CITY_ID (4), WRONG_API_KEY (5) and any unknown code all fall to the
     * default booking error.
     */
    private String clearReason(String reason) {
        int reasonID = -1;
        switch (reason) {
            case "NOT_ENOUGH_PARAMS":
                reasonID = 0;
                break;
            case "NOT_FOUND_RESTAURANT":
                reasonID = 1;
                break;
            case "BOOKING_OFF":
                reasonID = 2;
                break;
            case "BOOKING_OFF_RESTAURANT":
                reasonID = 3;
                break;
            case "WRONG_CITY_ID":
                reasonID = 4;
                break;
            case "WRONG_API_KEY":
                reasonID = 5;
                break;
        }

        switch (reasonID) {
            case 0: {
                return getString(R.string.booking_not_enough_params);
            }
            case 1: {
                return getString(R.string.booking_not_found_restaurant);
            }
            case 2: {
                return getString(R.string.booking_off);
            }
            case 3: {
                return getString(R.string.booking_off_restaurant);
            }
            default: {
                return getString(R.string.booking_default_error);
            }
        }

    }

    /**
     * A click on the photo view only dismisses the soft keyboard.
     */
    @Click(R.id.photo)
    void hideKeyboard() {
        Utils.hideKeyboard(this);
    }

    /**
     * Neither variant sends the booking. The yes/no variant opens a second non-cancelable message
     * when Yes is pressed, while No just closes; the other variant shows one message with OK.
     */
    private void showPopulationDialog(boolean isWhole) {
        // Captured because inside the click listener `this` is the listener, and the second dialog
        // needs the activity as its context.
        final Context context = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.guest_number));
        builder.setCancelable(false);
        if(isWhole){
            builder.setMessage(getString(R.string.booking_people_whole_message));
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.guest_number));
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.booking_people_whole_renouncement));
                    builder.setNeutralButton(android.R.string.ok, null);
                    builder.create().show();
                }
            });
        }else {
            builder.setMessage(getString(R.string.booking_people_more_message));
            builder.setNeutralButton(android.R.string.ok, null);
        }

        builder.create().show();
    }
}
