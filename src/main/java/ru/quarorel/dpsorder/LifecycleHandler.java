/*
 * Application-wide activity callbacks that attach broadcast receivers to activities, each action
 * prefixed with the application ID. On resume they register receivers for the unauthorized exit,
 * promotion pushes and three feedback intents; on create, a locale-change receiver. Feedback
 * receivers are removed on pause, the others on destroy. Resume also checks whether the stored
 * menu is empty and, where delivery applies, broadcasts the unauthorized action, whose receiver
 * finishes the activity and starts the splash screen. A locale change only sets a flag; the next
 * resumed activity shows a dialog and clears it.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so the state is visible through isPromotionReceiverRegistered() without an instance.
     * Holds each activity that registered the receiver on resume, until its destroy.
     */
    private static final Set<Activity> promotionReceiverActivities = new HashSet<>();
    /**
     * A plain instance field works because MainApplication registers a single handler, which
     * receives callbacks for every activity.
     */
    private boolean shouldRestartApp = false;

    /**
     * The context is the activity the receiver was registered on, hence the cast. Each activity
     * holding this receiver finishes itself and starts the splash screen in a new task.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = (Activity) context;
            activity.finish();
            SplashActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        }
    };

    /**
     * True while at least one activity has registered the promotion receiver and not yet been
     * destroyed.
     */
    public static boolean isPromotionReceiverRegistered() {
        return !promotionReceiverActivities.isEmpty();
    }

    private BroadcastReceiver promotionPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1; only ActivityMain acts on the broadcast, and other
            // activities ignore it.
            int promoAction = intent.getIntExtra("promo_action", -1);
            if (context instanceof ActivityMain) {
                ActivityMain main = (ActivityMain) context;
                main.setPromoAction(promoAction);
                main.expandAction();
            }
        }
    };

    private BroadcastReceiver feedbackDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing order ID gives -1 and is passed on unchanged; the status handed to
            // updateOrderStatus is always STATUS_DONE.
            int orderId = intent.getIntExtra("id", -1);
            Utils.showRate(context, orderId);
            updateOrderStatus(context, FragmentHistory.STATUS_DONE);
        }
    };

    private BroadcastReceiver feedbackOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog type also serves as the order status given to updateOrderStatus.
            int dialogType = intent.getIntExtra("dialogType", -1);
            Utils.showFeedbackDialog(context, dialogType, null);
            updateOrderStatus(context, dialogType);
        }
    };

    private BroadcastReceiver feedbackServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String restaurantName = intent.getStringExtra("restaurant_name");
            int restaurantNumber = intent.getIntExtra("restaurant_number", -1);
            Utils.showServiceDialog(context, restaurantName, restaurantNumber);
        }
    };

    private BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldRestartApp = true;
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Registered once per activity at creation and removed at destroy, so the flag gets set
        // even while the activity is in the background.
        activity.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The splash, brand, cuisine, city and main screens get no exit receiver, so an
            // unauthorized broadcast does not finish them. Each registration group sits in its own
            // try, so a failure in one does not skip the rest.
            if (!(activity instanceof SplashActivity) && !(activity instanceof ActivityBrand) && !(activity instanceof ActivityBrandOldDesign) && !(activity instanceof ActivityCuisine) && !(activity instanceof ActivityCity) && !(activity instanceof ActivityMain)) {
                ContextCompat.registerReceiver(activity, exitReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".UNAUTHORIZED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception ignored) {

        }
        try {
            if (!(activity instanceof SplashActivity)) {
                ContextCompat.registerReceiver(activity, promotionPushReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".PROMOTION_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
                // Added only after registration returns, so the set lists activities where the
                // receiver is live.
                promotionReceiverActivities.add(activity);
            }
        } catch (Exception ignored) {

        }

        try {
            if (!(activity instanceof SplashActivity)) {
                // Registered on every resume and removed on every pause, so feedback dialogs
                // appear only over the foreground activity.
                ContextCompat.registerReceiver(activity, feedbackDoneReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".FEEDBACK.DONE"), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(activity, feedbackOrderReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".FEEDBACK.ORDER"), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(activity, feedbackServiceReceiver, new IntentFilter(BuildConfig.APPLICATION_ID + ".FEEDBACK.SERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception ignored) {
        }

        // With an empty stored menu, the unauthorized broadcast goes out through the application
        // context and reaches every activity holding exitReceiver. Single-brand delivery builds
        // send it at once; otherwise it is sent only when a selected brand has delivery.
        if (Utils.isEmpty(RealmManager.getInstance().getMenu1337())) {
            if (!BuildConfig.MULTIBRAND && BuildConfig.DELIVERY) {
                Intent exitIntent = new Intent(BuildConfig.APPLICATION_ID + ".UNAUTHORIZED");
                MainApplication_.getInstance().getApplicationContext().sendBroadcast(exitIntent);
            } else if (Settings.getBrand() != null && Settings.getBrand().with_delivery) {
                Intent exitIntent = new Intent(BuildConfig.APPLICATION_ID + ".UNAUTHORIZED");
                MainApplication_.getInstance().getApplicationContext().sendBroadcast(exitIntent);
            }
        }

        // The flag is cleared after the dialog, so one locale change shows the dialog once.
        if (shouldRestartApp) {
            Utils.showLocaleChangedDialog(activity);
            shouldRestartApp = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Mirrors the feedback registrations made on resume; exceptions from unregistering are
        // ignored.
        try {
            if (!(activity instanceof SplashActivity)) {
                activity.unregisterReceiver(feedbackDoneReceiver);
                activity.unregisterReceiver(feedbackOrderReceiver);
                activity.unregisterReceiver(feedbackServiceReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (!(activity instanceof SplashActivity) && !(activity instanceof ActivityBrand) && !(activity instanceof ActivityBrandOldDesign) && !(activity instanceof ActivityCuisine) && !(activity instanceof ActivityMain)) {
                activity.unregisterReceiver(exitReceiver);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!(activity instanceof SplashActivity)) {
                // Removed from the set before unregistering, so the set shrinks even if
                // unregistering throws.
                promotionReceiverActivities.remove(activity);
                activity.unregisterReceiver(promotionPushReceiver);
            }
        } catch (Exception ignored) {
        }
        activity.unregisterReceiver(localeChangedReceiver);
    }

    /**
     * On the main screen this refreshes the history fragment if it is showing. On the history
     * details screen it passes the status on. Any other context gets nothing.
     */
    private void updateOrderStatus(Context context, int status) {
        if (context instanceof ActivityMain) {
            Fragment currentFragment = ((ActivityMain) context).getCurrentFragment();
            if (currentFragment instanceof FragmentHistory) {
                ((FragmentHistory) currentFragment).refreshHistory();
            }
        }
        if (context instanceof ActivityHistoryDetails) {
            ((ActivityHistoryDetails) context).updateStatus(status);
        }
    }

}
