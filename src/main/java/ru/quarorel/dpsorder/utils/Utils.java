package ru.quarorel.dpsorder.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quarorel.dpsorder.ActivityFeedback_;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity_;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.model.BasketPromotionModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.Promotion1337;
import ru.quarorel.dpsorder.server.model.PromotionConditions;
import ru.quarorel.dpsorder.server.model.PromotionPrice;
import ru.quarorel.dpsorder.server.model.ServerAddress;

/**
 * Static helpers shared by the screens and models: money formatting, promotion matching against
 * the basket, the basket broadcasts, order hours and the app's small dialogs.
 */
public class Utils {

    /**
     * Broadcast actions the basket screens listen to. They are sent inside the app only.
     */
    private static final String ACTION_BASKET_ITEM_ADD = BuildConfig.APPLICATION_ID + ".BASKET_ITEM_ADD";
    private static final String ACTION_BASKET_SHOW_DISCOUNT = BuildConfig.APPLICATION_ID + ".BASKET_SHOW_DISCOUNT";
    private static final String ACTION_BASKET_HIDE_DISCOUNT = BuildConfig.APPLICATION_ID + ".BASKET_HIDE_DISCOUNT";
    private static final String ACTION_PROMOTIONS_RELOAD = BuildConfig.APPLICATION_ID + ".PROMOTIONS_RELOAD";
    /**
     * ActivityBasket reads the discount text from this extra; without it the line is hidden.
     */
    private static final String EXTRA_DISCOUNT = "EXTRA_DISCOUNT";

    /**
     * Locally made address ids count down from -1 in this preferences file, so they never meet the
     * positive ids the server gives.
     */
    private static final String LOCAL_IDS_STORE_NAME = BuildConfig.APPLICATION_ID + ".local_ids";
    private static final String LAST_LOCAL_ADDRESS_ID = "LAST_LOCAL_ADDRESS_ID";

    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    /**
     * One progress dialog for the whole app; showProgress replaces it and hideProgress closes it.
     */
    private static ProgressDialog progressDialog;
    private static WeakReference<Context> progressOwner;
    /**
     * Message dialogs opened here, so dismissDialogs can close them all.
     */
    private static final List<WeakReference<Dialog>> openDialogs = new ArrayList<>();

    private Utils() {
    }

    /**
     * Where a promotion's availability is checked. ALL checks its dates and every condition
     * against the current basket.
     */
    public enum CheckAvailabilityLocation {
        ALL
    }

    /**
     * What getTextWithHighlighted turns into highlighted spans.
     */
    public enum OPTIONS {
        LINK,
        EMAIL,
        HASHTAG
    }

    // ---------------------------------------------------------------------------------------
    // Values and formatting

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Money as plain text with a '.' separator, no grouping and at most two decimals, rounded half
     * up and without trailing zeros: 1234.5 gives "1234.5", 250.0 gives "250", 0.125 gives "0.13".
     * Zero is always "0" (never "-0"), and null counts as zero. Callers parse the result back with
     * Double.parseDouble and compare it with "0".
     */
    @NonNull
    public static String doubleToFormattedString(@Nullable Double value) {
        if (value == null || value.isNaN() || value.isInfinite())
            return "0";

        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setGroupingUsed(false);

        String result = format.format(value);
        if (result.equals("-0"))
            return "0";

        return result;
    }

    /**
     * A phone number as typed: digits with optional spaces, dashes, brackets and a leading '+'.
     * Ten digits (the number after the +7 prefix) or eleven starting with 7 or 8 are accepted.
     */
    public static boolean isPhone(@Nullable String phone) {
        if (phone == null)
            return false;

        String trimmed = phone.trim();
        if (!trimmed.matches("\\+?[0-9()\\-\\s]+"))
            return false;

        String digits = trimmed.replaceAll("\\D", "");
        if (digits.length() == 10)
            return true;

        return digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8');
    }

    /**
     * The device's language setting (not the app's resources), e.g. "ru" or "en".
     */
    @NonNull
    public static Locale getCurrentLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
        else
            locale = configuration.locale;

        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * A new id for an address made on this device: -1, -2, ... skipping ids already stored. The
     * counter lives in its own preferences file, so ids are not reused after a restart.
     */
    public static int generateLocalId(@NonNull Context context, @Nullable ServerAddress address) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(LOCAL_IDS_STORE_NAME, Context.MODE_PRIVATE);
        int id = preferences.getInt(LAST_LOCAL_ADDRESS_ID, 0);

        do {
            id--;
        } while (RealmManager.getInstance().getAddress1337(id) != null);

        preferences.edit().putInt(LAST_LOCAL_ADDRESS_ID, id).apply();
        return id;
    }

    // ---------------------------------------------------------------------------------------
    // Order hours

    /**
     * Whether an order placed at the given time (null means now) falls inside the city's order
     * hours from Settings ("HH:mm"). Hours ending before they start run past midnight, equal ends
     * mean round the clock, and missing or unreadable hours do not restrict. The debug sleep mode
     * switch in About closes ordering whatever the time.
     */
    public static boolean canOrder(@Nullable DateTime time) {
        if (Settings.getDebugSleepMode())
            return false;

        LocalTime start = parseTime(Settings.getOrderStart());
        LocalTime end = parseTime(Settings.getOrderEnd());
        if (start == null || end == null || start.equals(end))
            return true;

        LocalTime at = (time == null ? DateTime.now() : time).toLocalTime();

        if (start.isBefore(end))
            return !at.isBefore(start) && at.isBefore(end);

        return !at.isBefore(start) || at.isBefore(end);
    }

    @Nullable
    private static LocalTime parseTime(@Nullable String text) {
        if (TextUtils.isEmpty(text))
            return null;

        String trimmed = text.trim();
        // "24:00" closes at midnight.
        if (trimmed.startsWith("24"))
            return LocalTime.MIDNIGHT;

        try {
            return LocalTime.parse(trimmed);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Promotions

    /**
     * Whether a promotion can be used with the current basket. It must have started and not yet
     * ended. Each minimum-sum condition must be met by the basket total without promotion dishes
     * (the sum is in hundredths: 150000 needs 1500). Dish conditions (a dish or a category, at
     * least promo quantity pieces, promotion dishes not counted) must all be met when the
     * promotion's condition type is 1, and at least one otherwise. No conditions means available.
     */
    public static boolean isAvailable(@Nullable Promotion1337 promotion, @NonNull CheckAvailabilityLocation location) {
        if (promotion == null)
            return false;

        DateTime start = parseDate(promotion.getDateStart());
        if (start != null && start.isAfterNow())
            return false;
        DateTime stop = parseDate(promotion.getDateStop());
        if (stop != null && stop.isBeforeNow())
            return false;

        if (promotion.getConditions() == null)
            return true;

        List<BasketProductModel> products = BasketModel1337.getInstance().getProducts1337();
        boolean allDishConditions = promotion.getConditionType() == 1;
        boolean hasDishCondition = false;
        boolean anyDishMet = false;
        boolean allDishMet = true;

        for (PromotionConditions condition : promotion.getConditions()) {
            if (condition == null)
                continue;

            if (isDishCondition(condition)) {
                hasDishCondition = true;
                boolean met = isDishConditionMet(products, condition);
                anyDishMet |= met;
                allDishMet &= met;
            } else {
                if (BasketModel1337.getInstance().getTotalWithoutPromotion() < condition.getMinSum() / 100.0)
                    return false;
            }
        }

        if (!hasDishCondition)
            return true;

        return allDishConditions ? allDishMet : anyDishMet;
    }

    /**
     * An ISO date-time such as "2020-04-30T10:00:00+03:00", or null when missing or unreadable.
     */
    @Nullable
    private static DateTime parseDate(@Nullable String text) {
        if (TextUtils.isEmpty(text))
            return null;

        try {
            return new DateTime(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The bonus dish (promo dish) of the basket's promotion that this basket line is: same dish,
     * and same option and cooking option where the promo dish names one. Null when none is.
     */
    @Nullable
    public static PromotionPrice getPromotionForProductFromBonusDishes(@Nullable BasketProductModel product, @Nullable BasketPromotionModel basketPromotion) {
        Promotion1337 promotion = getStoredPromotion(basketPromotion);
        if (product == null || promotion == null || promotion.getPromoDishes() == null)
            return null;

        for (PromotionPrice dish : promotion.getPromoDishes()) {
            if (dish == null)
                continue;

            Integer item = dish.getItem();
            if (item == null || !item.equals(product.getMenuItemId()))
                continue;

            Integer option = dish.getItemOption();
            if (option != null && !option.equals(product.getMenuItemOptionId()))
                continue;

            Integer cookingOption = dish.getCookingOption();
            if (cookingOption != null && !cookingOption.equals(product.getCookingOptionId()))
                continue;

            return dish;
        }

        return null;
    }

    /**
     * The first dish condition of the basket's promotion that this basket line matches: by dish
     * (and option, if the condition names one) or by the dish's category, and by size when the
     * condition names one. Null when none does.
     */
    @Nullable
    public static PromotionConditions getPromotionForProductFromConditionsDishes(@Nullable BasketProductModel product, @Nullable BasketPromotionModel basketPromotion) {
        Promotion1337 promotion = getStoredPromotion(basketPromotion);
        if (product == null || promotion == null || promotion.getConditions() == null)
            return null;

        for (PromotionConditions condition : promotion.getConditions()) {
            if (condition != null && matchesCondition(product, condition))
                return condition;
        }

        return null;
    }

    /**
     * True when the lines meet every dish condition of the basket's promotion, each for at least
     * its promo quantity (promotion dishes not counted). False when it has no dish conditions.
     */
    public static boolean hasPromotionForProductFromConditionsDishes(@Nullable List<BasketProductModel> products, @Nullable BasketPromotionModel basketPromotion) {
        Promotion1337 promotion = getStoredPromotion(basketPromotion);
        if (isEmpty(products) || promotion == null || promotion.getConditions() == null)
            return false;

        boolean hasDishCondition = false;
        for (PromotionConditions condition : promotion.getConditions()) {
            if (condition == null || !isDishCondition(condition))
                continue;

            hasDishCondition = true;
            if (!isDishConditionMet(products, condition))
                return false;
        }

        return hasDishCondition;
    }

    @Nullable
    private static Promotion1337 getStoredPromotion(@Nullable BasketPromotionModel basketPromotion) {
        if (basketPromotion == null)
            return null;

        return RealmManager.getInstance().getPromotion(basketPromotion.getPromotionId());
    }

    /**
     * A condition naming a dish or a category; the others are minimum-sum conditions.
     */
    private static boolean isDishCondition(@NonNull PromotionConditions condition) {
        return condition.getItem() != null || condition.getCategory() != null;
    }

    private static boolean isDishConditionMet(@Nullable List<BasketProductModel> products, @NonNull PromotionConditions condition) {
        if (products == null)
            return false;

        int needed = Math.max(1, condition.getPromoQuantity());

        int count = 0;
        for (BasketProductModel product : products) {
            if (product != null && !product.isPromotion() && matchesCondition(product, condition))
                count += product.getCount();
        }

        return count >= needed;
    }

    private static boolean matchesCondition(@NonNull BasketProductModel product, @NonNull PromotionConditions condition) {
        String size = condition.getSize();
        if (size != null && !size.equals(product.getSize()))
            return false;

        Integer item = condition.getItem();
        if (item != null) {
            if (!item.equals(product.getMenuItemId()))
                return false;

            Integer option = condition.getItemOption();
            return option == null || option.equals(product.getMenuItemOptionId());
        }

        Integer category = condition.getCategory();
        if (category != null) {
            MenuCategory1337 productCategory = RealmManager.getInstance().getMenuCategoryByDish(product.getMenuItemId());
            return productCategory != null && category.equals(productCategory.getId());
        }

        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Broadcasts

    /**
     * Tells the basket screens that the basket changed.
     */
    public static void basketItemAdd() {
        sendAppBroadcast(new Intent(ACTION_BASKET_ITEM_ADD));
    }

    /**
     * Asks the basket screen to show the order discount, e.g. "150 ₽" or "10 %".
     */
    public static void basketShowDiscount(String discount) {
        Intent intent = new Intent(ACTION_BASKET_SHOW_DISCOUNT);
        intent.putExtra(EXTRA_DISCOUNT, discount);
        sendAppBroadcast(intent);
    }

    /**
     * Asks the basket screen to hide the order discount.
     */
    public static void basketHideDiscount() {
        sendAppBroadcast(new Intent(ACTION_BASKET_HIDE_DISCOUNT));
    }

    /**
     * Tells the screens that show promotions that a new set was stored. Safe off the UI thread.
     */
    public static void promotionsReloadFromServer() {
        sendAppBroadcast(new Intent(ACTION_PROMOTIONS_RELOAD));
    }

    private static void sendAppBroadcast(@NonNull Intent intent) {
        if (MainApplication_.getInstance() == null)
            return;

        Context context = MainApplication_.getInstance().getApplicationContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Views and resources

    /**
     * The font resource, or the default typeface when it cannot be loaded.
     */
    @NonNull
    public static Typeface getFont(@NonNull Context context, @FontRes int font) {
        try {
            Typeface typeface = ResourcesCompat.getFont(context, font);
            if (typeface != null)
                return typeface;
        } catch (Resources.NotFoundException e) {
            Logger.w("DPSO", e);
        }

        return Typeface.DEFAULT;
    }

    /**
     * The text with the chosen kinds of fragments highlighted: web links and e-mail addresses
     * become clickable links (a link without a scheme gets "http://"), hashtags take the link
     * colour. Null text gives an empty result.
     */
    @NonNull
    public static Spannable getTextWithHighlighted(@Nullable Context context, @Nullable String text, OPTIONS... options) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (options == null || spannable.length() == 0)
            return spannable;

        boolean link = false;
        boolean email = false;
        boolean hashtag = false;
        for (OPTIONS option : options) {
            if (option == OPTIONS.LINK)
                link = true;
            else if (option == OPTIONS.EMAIL)
                email = true;
            else if (option == OPTIONS.HASHTAG)
                hashtag = true;
        }

        // E-mails first, so the domain part of an address is not taken for a web link.
        if (email) {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(spannable);
            while (matcher.find())
                addSpan(spannable, new URLSpan("mailto:" + matcher.group()), matcher.start(), matcher.end());
        }

        if (link) {
            Matcher matcher = Patterns.WEB_URL.matcher(spannable);
            while (matcher.find()) {
                String url = matcher.group();
                if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*"))
                    url = "http://" + url;
                addSpan(spannable, new URLSpan(url), matcher.start(), matcher.end());
            }
        }

        if (hashtag) {
            int color = getLinkColor(context);
            Matcher matcher = HASHTAG.matcher(spannable);
            while (matcher.find())
                addSpan(spannable, new ForegroundColorSpan(color), matcher.start(), matcher.end());
        }

        return spannable;
    }

    private static void addSpan(@NonNull SpannableString spannable, @NonNull Object span, int start, int end) {
        // A fragment already inside a highlighted one is left alone.
        if (spannable.getSpans(start, end, URLSpan.class).length > 0
                || spannable.getSpans(start, end, ForegroundColorSpan.class).length > 0)
            return;

        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static int getLinkColor(@Nullable Context context) {
        if (context == null)
            return Color.BLUE;

        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.textColorLink});
        try {
            return attributes.getColor(0, Color.BLUE);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Background for a long menu label: a rounded rectangle in the label's colour (e.g.
     * "#FF5722"). A malformed colour throws IllegalArgumentException, as Color.parseColor does.
     */
    @NonNull
    public static Drawable getLabelDrawable(@NonNull Context context, String backgroundColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        drawable.setColor(Color.parseColor(backgroundColor));
        return drawable;
    }

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideKeyboard(@Nullable Activity activity) {
        if (activity == null)
            return;

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null)
            return;

        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void goToStore(@NonNull Fragment fragment) {
        Context context = fragment.getActivity();
        if (context == null)
            return;

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID));
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Glide transformation that crops the picture into a rectangle with rounded corners, inset by
     * a margin. Radius and margin are in pixels.
     */
    public static class RoundedCornersTransform extends BitmapTransformation {

        private final int radius;
        private final int margin;

        public RoundedCornersTransform(Context context, int radius, int margin) {
            super(context);
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int width = toTransform.getWidth();
            int height = toTransform.getHeight();

            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap result = pool.get(width, height, config);
            if (result == null)
                result = Bitmap.createBitmap(width, height, config);
            result.eraseColor(Color.TRANSPARENT);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            Canvas canvas = new Canvas(result);
            canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
            return result;
        }

        @Override
        public String getId() {
            return "RoundedCornersTransform(radius=" + radius + ", margin=" + margin + ")";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Progress and message dialogs

    /**
     * Shows the app-wide progress dialog over the given screen. A dialog already showing over the
     * same screen is kept; one over another screen is replaced. A null or finishing screen is
     * ignored.
     */
    public static void showProgress(@Nullable Context context) {
        if (!canShowDialog(context))
            return;

        if (progressDialog != null && progressDialog.isShowing()
                && progressOwner != null && progressOwner.get() == context)
            return;

        hideProgress();

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.dialog_progress_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        try {
            dialog.show();
            progressDialog = dialog;
            progressOwner = new WeakReference<>(context);
        } catch (RuntimeException e) {
            // The window went away between the check and show().
            Logger.w("DPSO", e);
        }
    }

    /**
     * Closes the progress dialog, if any.
     */
    public static void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                // Its window is already gone with its activity.
                Logger.w("DPSO", e);
            }
        }

        progressDialog = null;
        progressOwner = null;
    }

    /**
     * Closes the progress dialog and every message dialog opened here.
     */
    public static void dismissDialogs() {
        hideProgress();

        List<WeakReference<Dialog>> dialogs = new ArrayList<>(openDialogs);
        openDialogs.clear();
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog == null || !dialog.isShowing())
                continue;

            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                Logger.w("DPSO", e);
            }
        }
    }

    /**
     * Short notice that required fields are empty.
     */
    public static void showRequiredFieldsToast(@NonNull Context context) {
        Toast.makeText(context, R.string.toast_required_fields, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells that the server could not be reached. The negative button is "retry" and the positive
     * one closes; the listener gets both, with the button in "which".
     */
    public static void showNetworkErrorRetry(@Nullable Context context, @Nullable DialogInterface.OnClickListener listener) {
        if (!canShowDialog(context))
            return;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(R.string.dialog_network_error_message)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_network_error_retry, listener)
                .setPositiveButton(android.R.string.cancel, listener)
                .create();
        show(dialog);
    }

    /**
     * Asks before another promotion replaces the one in the basket. The listener runs on "yes".
     */
    public static void showPromoAdd(@Nullable Context context, @Nullable DialogInterface.OnClickListener listener) {
        if (!canShowDialog(context))
            return;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(R.string.dialog_promo_replace_message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null)
                .create();
        show(dialog);
    }

    /**
     * The order cannot be delivered to the chosen address; the server gave no reason.
     */
    public static void showNoDeliveryDefault(@Nullable Context context) {
        if (context == null)
            return;

        showMessage(context, context.getString(R.string.dialog_no_delivery_message));
    }

    /**
     * The order cannot be delivered to the chosen address, with the server's reason.
     */
    public static void showNoDeliveryByServer(@Nullable Context context, @Nullable String message) {
        if (TextUtils.isEmpty(message)) {
            showNoDeliveryDefault(context);
            return;
        }

        showMessage(context, message);
    }

    /**
     * A notice from the server. Empty text shows nothing.
     */
    public static void showInfoMessage(@Nullable Context context, @Nullable String text) {
        if (TextUtils.isEmpty(text))
            return;

        showMessage(context, text);
    }

    /**
     * The order is done: asks the user to rate it, with a button that opens the feedback screen.
     * A push repeated for the same order id (remembered in Settings) asks only once.
     */
    public static void showRate(@Nullable Context context, int orderId) {
        if (!canShowDialog(context))
            return;

        if (orderId != -1) {
            if (Settings.getRate() == orderId)
                return;
            Settings.setRate(orderId);
        }

        showFeedbackOffer(context, context.getString(R.string.dialog_order_done_message));
    }

    /**
     * The order's status changed (the status code is given by the push). Shows the given message,
     * or a general one when it is null.
     */
    public static void showFeedbackDialog(@Nullable Context context, int dialogType, @Nullable String message) {
        if (context == null)
            return;

        showMessage(context, TextUtils.isEmpty(message) ? context.getString(R.string.dialog_order_status_changed) : message);
    }

    /**
     * After a visit to a restaurant: asks the user to rate its service, with a button that opens
     * the feedback screen. Without a name the restaurant's number is shown, if there is one.
     */
    public static void showServiceDialog(@Nullable Context context, @Nullable String restaurantName, int restaurantNumber) {
        if (!canShowDialog(context))
            return;

        String name = restaurantName;
        if (TextUtils.isEmpty(name) && restaurantNumber >= 0)
            name = "№" + restaurantNumber;

        String message = TextUtils.isEmpty(name)
                ? context.getString(R.string.dialog_service_rate_message_default)
                : context.getString(R.string.dialog_service_rate_message, name);
        showFeedbackOffer(context, message);
    }

    /**
     * The device language changed: offers to restart the app from the splash screen, so the menu
     * is loaded again in the new language.
     */
    public static void showLocaleChangedDialog(@Nullable final Activity activity) {
        if (!canShowDialog(activity))
            return;

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(null)
                .setMessage(R.string.dialog_locale_changed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_locale_changed_restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, SplashActivity_.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.dialog_later, null)
                .create();
        show(dialog);
    }

    private static void showFeedbackOffer(@NonNull final Context context, @NonNull String message) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_rate_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, ActivityFeedback_.class));
                    }
                })
                .setNegativeButton(R.string.dialog_later, null)
                .create();
        show(dialog);
    }

    private static void showMessage(@Nullable Context context, @NonNull String message) {
        if (!canShowDialog(context))
            return;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        show(dialog);
    }

    /**
     * Dialogs need a live activity window.
     */
    private static boolean canShowDialog(@Nullable Context context) {
        if (!(context instanceof Activity))
            return false;

        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void show(@NonNull Dialog dialog) {
        Iterator<WeakReference<Dialog>> iterator = openDialogs.iterator();
        while (iterator.hasNext()) {
            Dialog old = iterator.next().get();
            if (old == null || !old.isShowing())
                iterator.remove();
        }

        try {
            dialog.show();
            openDialogs.add(new WeakReference<Dialog>(dialog));
        } catch (RuntimeException e) {
            // The activity's window went away before the dialog could attach.
            Logger.w("DPSO", e);
        }
    }
}
