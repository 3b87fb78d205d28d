/*
 * Robolectric tests drive the dish page and the options dialog as a user would, from a real menu
 * row to the shared basket. Before each test, loadMenu loads the menu from a fresh test server for
 * city 1 and empties the basket. Each test then finds the dish's row in a new main screen by
 * walking its view tree, taps it, and checks labels, counts, prices and the basket lines that
 * result. The basket is one process-wide instance, so clearing it before each test keeps one
 * test's lines out of the next. smallWithCheese is shared by two tests that reach the same dialog
 * from different hosts.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;
import static ru.quarorel.dpsorder.Launcher.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.quarorel.dpsorder.dialogs.DialogAddIngredients;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.model.BasketProductModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class ActivityProductInfoTest {
    /**
     * The same singleton the app writes to, so the assertions read what the screens actually
     * added.
     */
    private final BasketModel1337 basket = BasketModel1337.getInstance();
    /**
     * Set by open; a later test uses it again after the page has moved to another dish.
     */
    private ActivityProductInfo activity;

    @Before
    public void loadMenu() {
        // The server is renewed and the city set before the menu is asked for; getMenu must return
        // true, or every test stops here.
        TestServer.fresh();
        Settings.setCity1337(1, "Москва");
        RealmManager.getInstance().removeLastUpdateTime();
        assertTrue(RequestManager.getInstance().getMenu());
        basket.clearBasket1337();
    }

    /** The menu screen, once its list shows the row of the dish called name; returns that row. */
    private static View menuRow(String name) throws InterruptedException {
        // Each call builds a new main screen. The one-slot array lets the lambda keep the row it
        // found while waitFor runs the main looper until the row appears.
        ActivityMain main = Robolectric.buildActivity(ActivityMain_.class).setup().get();
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(main.getWindow().getDecorView(), name)) != null);
        return row[0];
    }

    private static View find(View view, String name) {
        // The search is depth-first: a view is a dish row only if its id is swipe and its
        // pizzaName text equals name. Otherwise the children are searched in order and the first
        // match wins; null means no row yet.
        if (view.getId() == R.id.swipe && name.equals(text(view, R.id.pizzaName))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the dish's row in the menu and opens the page that tap starts. */
    private View open(String name) throws InterruptedException {
        View row = menuRow(name);
        row.findViewById(R.id.info_la).performClick();
        // The tap only records an intent, and this takes it from the application's queue. The page
        // is built from that same intent, so it gets the row's extras; idling then runs the posted
        // work that fills the fragment.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(ActivityProductInfo_.class, started).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity.getCurrentFragmentProductInfo().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void plainDishIsAddedWithTheChosenCount() throws Exception {
        View page = open("Пепперони");
        assertEquals("Пепперони", text(page, R.id.title_pizza));
        assertEquals("Пицца", text(page, R.id.header));
        assertEquals("520", text(page, R.id.pizzaPrice));
        assertEquals("Острая", text(page, R.id.label));

        // Two taps from 1 give 3, and 3 × 520 = 1560 appears on the button with a non-breaking
        // space before ₽.
        page.findViewById(R.id.plus).performClick();
        page.findViewById(R.id.plus).performClick();
        assertEquals("3", text(page, R.id.count));
        assertEquals("В корзину за 1560\u00a0₽", text(page, R.id.into_busket));
        page.findViewById(R.id.into_busket).performClick();

        List<BasketProductModel> lines = basket.getProducts1337();
        assertEquals(1, lines.size());
        // The single line keeps the dish's id and the chosen count, and the basket total is the
        // same 3 × 520.
        assertEquals(12, lines.get(0).getMenuItemId());
        assertEquals(3, lines.get(0).getCount());
        assertEquals(1560.0, basket.getTotal(), 0.001);
        // The page starts over at the minimum order, and minus keeps it there.
        assertEquals("1", text(page, R.id.count));
        page.findViewById(R.id.minus).performClick();
        assertEquals("1", text(page, R.id.count));
    }

    @Test
    public void chosenSizeAndIngredientReachTheBasket() throws Exception {
        View page = open("Маргарита");
        assertEquals("Маргарита", text(page, R.id.title_pizza));
        assertEquals("Тесто на закваске", text(page, R.id.extra_description));
        // For this dish the add button puts nothing in the basket. After idling the basket is
        // still empty, and the count of 2 has to reappear in the dialog that smallWithCheese finds
        // on this activity.
        page.findViewById(R.id.plus).performClick();
        page.findViewById(R.id.into_busket).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(basket.isEmpty1337());

        smallWithCheese(activity, 2);
        // The page starts over at the minimum order.
        assertEquals("1", text(page, R.id.count));
    }

    @Test
    public void optionsDialogOpensFromTheMenuRowToo() throws Exception {
        View row = menuRow("Маргарита");
        // Tapping the price area of the row shows the same dialog, hosted by the main screen,
        // starting from count 1.
        row.findViewById(R.id.price_conteiner).performClick();
        shadowOf(getMainLooper()).idle();
        smallWithCheese((ActivityMain) row.getContext(), 1);
    }

    /** In the options dialog that host shows, picks 25 cm and Сыр and puts count of it in the basket. */
    private void smallWithCheese(FragmentActivity host, int count) {
        // A null or a failed cast here means the host never showed the dialog.
        DialogAddIngredients dialog = (DialogAddIngredients) host.getSupportFragmentManager().findFragmentByTag("");
        View root = dialog.getView();
        assertEquals(String.valueOf(count), text(root, R.id.count));
        // Sizes 30 and 25 cm (after the heading), then the ingredients Сыр and Халапеньо.
        ((ViewGroup) root.findViewById(R.id.sizes_layout)).getChildAt(2).performClick();
        ((ViewGroup) root.findViewById(R.id.ingredients_list_layout)).getChildAt(0).performClick();
        // Once 25 cm is picked the price reads 350, while the button charges 400 per item, so with
        // count 2 it must read 800.
        assertEquals("350", text(root, R.id.pizzaPrice));
        assertEquals("В корзину за " + 400 * count + "\u00a0₽", text(root, R.id.into_busket));
        root.findViewById(R.id.into_busket).performClick();
        shadowOf(getMainLooper()).idle();

        // The basket was emptied before the test, so the first line is the one this dialog just
        // added.
        BasketProductModel line = basket.getProducts1337().get(0);
        assertEquals(Integer.valueOf(112), line.getMenuItemOptionId());
        assertEquals(Integer.valueOf(117), line.getCookingOptionId());
        assertEquals(115, line.getIngredientsIds().get(0).getId());
        assertEquals(count, line.getCount());
        assertEquals(400.0 * count, basket.getTotal(), 0.001);
        // Adding to the basket must also close the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tryAlsoMovesToThatDishAndTheImageOpensFull() throws Exception {
        View page = open("Маргарита");
        // This tap replaces the page's fragment with another dish, so the view is fetched again
        // from the activity instead of reusing page.
        page.findViewById(R.id.left_layout).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Морс клюквенный", text(activity.getCurrentFragmentProductInfo().getView(), R.id.title_pizza));

        // onSlide is called directly, and idling lets the current fragment change before its image
        // button is tapped.
        activity.onSlide(11);
        shadowOf(getMainLooper()).idle();
        activity.getCurrentFragmentProductInfo().getView().findViewById(R.id.image_open_layout).performClick();
        View image = activity.findViewById(R.id.image_layout);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The first back press only hides the full image; the activity must not start finishing.
        activity.onBackPressed();
        assertEquals(View.GONE, image.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
