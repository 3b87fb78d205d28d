package ru.quarorel.dpsorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.stubserver.StandInServer;

/**
 * Starts the app as a user does (see README): the server stand-in, then the launcher activity,
 * following its way: splash, the city choice (the first city is tapped) when no city is chosen,
 * the main screen with the menu; then a dish's page from its menu row, into the basket; the basket
 * from the toolbar, delivery step with pickup from a chosen restaurant, name and phone; the
 * confirmation, sent; the order in the history from the side menu; and the server's push that the
 * order is done, handed to the push service as the transport would. Each screen is saved to
 * target/screens/ and printed with its visible texts. Not a test by name: main runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = TestServer.fresh();
        Activity screen = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        int n = 1;
        show(screen, n++);
        while (!(screen instanceof ActivityMain)) {
            Intent intent = next(screen);
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            if (screen instanceof ActivityCity) {
                ListView list = screen.findViewById(R.id.list);
                waitFor(() -> list.getChildCount() > 0);
                show(screen, n++);
                list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            }
        }
        ActivityMain main = (ActivityMain) screen;
        waitFor(() -> main.loaded && StartTest.row(main, "Пепперони") != null);
        show(main, n++);

        // The dish's page from its menu row, into the basket.
        StartTest.row(main, "Пепперони").findViewById(R.id.info_la).performClick();
        ActivityProductInfo page = Robolectric.buildActivity(ActivityProductInfo_.class, next(main)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(page, n++);
        page.getCurrentFragmentProductInfo().getView().findViewById(R.id.into_busket).performClick();
        page.finish();

        // The basket from the toolbar, "next" to the delivery step: pickup from a restaurant.
        main.findViewById(R.id.card_menu).performClick();
        ActivityBasket basket = Robolectric.buildActivity(ActivityBasket_.class, next(main)).setup().get();
        show(basket, n++);
        basket.next.performClick();
        ActivityDelivery delivery = OrderFlowTest.open(basket, ActivityDelivery_.class);
        delivery.pickupRadio.performClick();
        delivery.restaurantText.performClick();
        ActivityRestaurantChoose choose = OrderFlowTest.open(delivery, ActivityRestaurantChoose_.class);
        waitFor(() -> choose.list.getAdapter() != null);
        show(choose, n++);
        choose.list.getWrappedList().performItemClick(null, 0, 0);
        OrderFlowTest.back(delivery, choose);
        delivery.nameEdit.setText("Борис");
        delivery.phoneEdit.setText("9007654321");
        show(delivery, n++);

        // The confirmation, sent; its dialogs answered.
        delivery.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(delivery).peekNextStartedActivityForResult() != null);
        ActivityCheck check = OrderFlowTest.open(delivery, ActivityCheck_.class);
        show(check, n++);
        OrderFlowTest.send(check);
        OrderFlowTest.awaitMessage(check.getString(R.string.confirm)).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OrderFlowTest.back(delivery, check);
        OrderFlowTest.back(basket, delivery);

        // Back on the main screen: the order history from the side menu.
        ListView sideMenu = main.findViewById(R.id.side_menu);
        for (int i = 0; i < sideMenu.getCount(); i++) {
            if (main.getString(R.string.side_menu_history).equals(sideMenu.getItemAtPosition(i).toString())) {
                sideMenu.performItemClick(null, i, i);
            }
        }
        waitFor(() -> main.findViewById(R.id.historyList) != null
                && ((ListView) main.findViewById(R.id.historyList)).getChildCount() == 1);
        show(main, n++);

        // The server finishes the order and pushes it: the rate dialog, over the history refreshed.
        int order = server.orders().get(0).id;
        server.setOrderStatus(order, FragmentHistory.STATUS_DONE);
        push("type", "FEEDBACK.DONE", "id", String.valueOf(order));
        waitFor(() -> texts(main).contains(main.getString(R.string.history_status_done)));
        show(main, n);
        System.out.println("Dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    /**
     * Hands a push with this data (key, value, ...) to the app's push service, as Firebase's
     * transport would, and lets the main thread deliver what the service sends.
     */
    public static void push(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, 50 ms at a time, until the condition holds, failing after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The intent of the activity that the given one starts next.
     */
    public static Intent next(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The texts of the activity's shown text views, in layout order.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", n + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " (" + file + "): "
                + String.join(" | ", texts(activity)));
    }
}
