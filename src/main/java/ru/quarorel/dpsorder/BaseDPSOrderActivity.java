/*
 * Base activity that turns app actions into Google Analytics hits: screen views, events, timings,
 * exceptions, and enhanced-ecommerce product impressions, clicks, detail views, cart changes and
 * purchases. Every track method goes through getTracker. getTracker lazily builds one tracker that
 * all activities share, and on the same pass it fills a transaction ID kept in a static field.
 * trackPurchase and trackPurchaseCancel clear that ID, so the next getTracker call makes a fresh
 * one and each purchase carries its own. User identity is set on the tracker as "&uid": either a
 * given ID or an installation ID kept in shared preferences.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.Calendar;
import java.util.UUID;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

public class BaseDPSOrderActivity extends AppCompatActivity {
    public static final String GLOBAL_TAG = "DPSO";
    /**
     * Static and volatile so the tracker and both IDs are shared by all activity instances and can
     * be read by the double-checked null tests without taking the lock.
     */
    private static volatile Tracker mTracker;
    private static volatile String uniqueID;
    private static volatile String transactionID;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    public static final String ANDROID = "android";
    /**
     * Passed to setLocalDispatchPeriod, which takes seconds, so queued hits leave about every
     * second.
     */
    private static final int DISPATCH_PERIOD = 1;

    /**
     * Double-checked locking: the outer null test skips the class lock once the tracker exists,
     * and the inner test stops two threads that both saw null from each building a tracker. The
     * transaction ID is filled the same way on every call, which is how it comes back after
     * resetTransactionId.
     */
    private Tracker getTracker() {
        if (mTracker == null) {
            synchronized (BaseDPSOrderActivity.class) {
                if (mTracker == null) {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
                    analytics.setLocalDispatchPeriod(DISPATCH_PERIOD);
                    analytics.enableAdvertisingIdCollection(true);
                    mTracker = analytics.newTracker(BuildConfig.ANALYTICS_ID);
                    mTracker.enableAdvertisingIdCollection(true);
                }
            }
        }
        if (transactionID == null) {
            synchronized (BaseDPSOrderActivity.class) {
                if (transactionID == null) {
                    transactionID = getTransactionID();
                }
            }
        }
        return mTracker;
    }

    /**
     * Concatenates three parts: the current time in hex, the hash code of a random UUID, and the
     * hash code of the package name. For a time of 255 ms the first part is "ff". Hash codes can
     * be negative, so the ID may contain minus signs. If reading the package name throws, the
     * exception's hash takes its place and a warning is logged, so an ID is still returned.
     */
    private String getTransactionID() {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        sb.append(Long.toHexString(cal.getTimeInMillis()));
        sb.append(UUID.randomUUID().toString().hashCode());
        try {
            sb.append(getApplicationContext().getPackageName().hashCode());
        } catch (Exception e) {
            sb.append(e.toString().hashCode());
            Logger.w("GA", "ERROR", e);
        }
        return sb.toString();
    }

    /**
     * Synchronized on the class, the same lock getTracker uses, so clearing cannot interleave with
     * the locked creation of a new ID.
     */
    private static synchronized void resetTransactionId() {
        transactionID = null;
    }

    /**
     * Sends a timing hit with only category and value; dispatchLocalHits then pushes queued hits
     * at once instead of waiting for the dispatch period.
     */
    public void trackTime(AnalyticsEventCategory eventCategory, long time) {
        getTracker().send(new HitBuilders.TimingBuilder().setCategory(eventCategory.toString())
                .setValue(time).build());

        GoogleAnalytics.getInstance(getApplicationContext()).dispatchLocalHits();
    }

    public void trackEvent(AnalyticsEventCategory eventCategory, AnalyticsEvents event) {
        trackEvent(eventCategory, event, ANDROID);
    }

    /**
     * The two-argument overload passes "android" as the label.
     */
    public void trackEvent(AnalyticsEventCategory eventCategory, AnalyticsEvents event, String label) {
        String category = eventCategory.toString();
        String action = event.toString();
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackProductView(Product product, AnalyticsProductWhere where) {
        trackProductView(product, where.toString());
    }

    public void trackProductView(Product product, AnalyticsProductWhere where, int position) {
        trackProductView(product, where.toString(), position);
    }

    public void trackProductView(Product product, String categoryName) {
        trackProductView(product, categoryName, -1);
    }

    /**
     * A position of -1 or less means none. Otherwise the position is written into the Product
     * passed in, so the caller's object keeps it for later hits. The impression is sent in an
     * otherwise empty screen view under the given list name.
     */
    public void trackProductView(Product product, String categoryName, int position) {
        if (position > -1) {
            product.setPosition(position);
        }

        getTracker().send(
                new HitBuilders.ScreenViewBuilder()
                        .addImpression(product, categoryName)
                        .build()
        );
    }

    public void trackProductClick(Product product) {
        trackProductClick(product, AnalyticsProductWhere.GLOBAL_MENU);
    }

    public void trackProductClick(Product product, AnalyticsProductWhere where) {
        trackProductClick(product, where, -1);
    }

    /**
     * The overloads without a where or a position use GLOBAL_MENU and -1; -1 leaves the product's
     * position untouched.
     */
    public void trackProductClick(Product product, AnalyticsProductWhere where, int position) {
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CLICK);
        productAction.setProductActionList(where.toString());

        if (position > -1) {
            product.setPosition(position);
        }
        getTracker().send(new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .build());
    }

    public void trackProductDetails(Product product) {
        trackProductDetails(product, AnalyticsProductWhere.GLOBAL_MENU);
    }

    public void trackProductDetails(Product product, AnalyticsProductWhere where) {
        ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
        productAction.setProductActionList(where.toString());
        getTracker().send(new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .build());
    }

    public void trackAddToCart(Product product) {
        trackAddToCart(product, AnalyticsProductWhere.GLOBAL_MENU);
    }

    /**
     * Unlike clicks and detail views, cart changes go out as ORDER_FLOW events labelled "android",
     * so they appear in event reports as well as ecommerce ones.
     */
    public void trackAddToCart(Product product, AnalyticsProductWhere where) {
        ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);
        productAction.setProductActionList(where.toString());
        getTracker().send(new HitBuilders.EventBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .setCategory(AnalyticsEventCategory.ORDER_FLOW.toString())
                .setAction(AnalyticsEvents.ADD_TO_CART.toString())
                .setLabel(ANDROID)
                .build());
    }

    public void trackRemoveFromCart(Product product) {
        trackRemoveFromCart(product, AnalyticsProductWhere.GLOBAL_MENU);
    }

    public void trackRemoveFromCart(Product product, AnalyticsProductWhere where) {
        ProductAction productAction = new ProductAction(ProductAction.ACTION_REMOVE);
        productAction.setProductActionList(where.toString());
        getTracker().send(new HitBuilders.EventBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .setCategory(AnalyticsEventCategory.ORDER_FLOW.toString())
                .setAction(AnalyticsEvents.REMOVE_FROM_CART.toString())
                .setLabel(ANDROID)
                .build());
    }

    public void trackPurchase(double transactionRevenue) {
        trackPurchase(transactionRevenue, -1, null);
    }

    public void trackPurchase(double transactionRevenue, String coupon) {
        trackPurchase(transactionRevenue, -1, coupon);
    }

    public void trackPurchase(double transactionRevenue, double transactionShipping) {
        trackPurchase(transactionRevenue, transactionShipping, null);
    }

    public void trackPurchase(double transactionRevenue, double transactionShipping,
                              String coupon) {
        // Send purchase to Google Analytics. getTracker makes a new transaction ID if a
        // purchase or cancel dropped the last one.
        getTracker();
        // The affiliation is the app name from string resources.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionID)
                .setTransactionAffiliation(getString(R.string.app_name))
                .setTransactionRevenue(transactionRevenue);
        // The shorter overloads pass -1, which fails this test, so no shipping is sent; the coupon
        // is likewise added only when non-null.
        if (transactionShipping > 0)
            productAction.setTransactionShipping(transactionShipping);
        if (coupon != null)
            productAction.setTransactionCouponCode(coupon);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setProductAction(productAction)
                .setCategory(AnalyticsEventCategory.ORDER_FLOW.toString())
                .setAction(AnalyticsEvents.ORDER_SEND.toString())
                .setLabel(ANDROID);

        // Every product currently in the BasketModel1337 singleton is attached, so the basket must
        // still hold the order when this runs. The revenue is taken as passed and not computed
        // from these products.
        for (BasketProductModel m : BasketModel1337.getInstance().getProducts1337()) {
            eventBuilder.addProduct(m.getProduct());
        }
        getTracker().send(eventBuilder.build());
        // Clearing the ID after the send makes the next purchase get a new ID rather than repeat
        // this one.
        resetTransactionId();
    }

    /**
     * Sends one remove-from-cart event per basket product under GLOBAL_MENU, then drops the
     * transaction ID so a retried order gets a fresh one.
     */
    public void trackPurchaseCancel() {
        for (BasketProductModel m : BasketModel1337.getInstance().getProducts1337()) {
            trackRemoveFromCart(m.getProduct());
        }
        resetTransactionId();
    }

    public void trackError(AnalyticsEvents analyticEvent) {
        trackError(analyticEvent.toString());
    }

    /**
     * Sends an exception hit with the message as its description and no fatal flag set.
     */
    public void trackError(String message) {
        getTracker().send(new HitBuilders.ExceptionBuilder().setDescription(message).build());
    }

    /**
     * The screen name stays set on the shared tracker, so later hits from any activity carry it
     * until another page replaces it.
     */
    public void trackPage(AnalyticsPages page) {
        getTracker().setScreenName(page.toString());
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * "&uid" is the Google Analytics user ID parameter; once set on the tracker it goes with every
     * later hit.
     */
    public void userLoggedIn(String userId) {
        getTracker().set("&uid", userId);
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.USER_LOGGED_IN);
    }

    public void randomUserLoggedIn() {
        getTracker().set("&uid", getUniqueID(this));
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.USER_LOGGED_IN);
    }

    /**
     * On logout the user ID is switched back to the installation ID rather than cleared, so later
     * hits stay tied to the device.
     */
    public void userLogOut() {
        getTracker().set("&uid", getUniqueID(this));
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.USER_LOGGED_OUT);
    }

    /**
     * Synchronized static, so a process generates at most one ID. The ID is first read from a
     * private preferences file named like its key. A new random UUID is created and saved only
     * when none is stored; apply writes it asynchronously. It then persists across launches.
     */
    public synchronized static String getUniqueID(Context c) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = c.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }
}
