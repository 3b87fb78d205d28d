package ru.quarorel.dpsorder.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.ActivityHistoryDetails_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.HistoryIngredient;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient1337;
import ru.quarorel.dpsorder.server.model.MenuItemOptions1337;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The account's past orders: the stored history is shown at once and replaced by the server's
 * once it arrives. A tap opens the order's details; "repeat" puts the whole order into the basket.
 */
@EFragment(R.layout.fragment_history)
public class FragmentHistory extends BaseDPSOrderFragment {

    /**
     * Status of a finished order (the one the "done" push reports).
     */
    public static final int STATUS_DONE = 3;
    /**
     * Status of an order the server no longer keeps in the history.
     */
    public static final int STATUS_CANCELED = 10;

    @ViewById
    ListView historyList;

    @ViewById
    TextView historyEmpty;

    HistoryAdapter adapter;

    @AfterViews
    void initFragment() {
        adapter = new HistoryAdapter(getActivity(), true);
        historyList.setAdapter(adapter);
        historyList.setEmptyView(historyEmpty);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryModel order = adapter.getItem(position);
                if (order != null) {
                    ActivityHistoryDetails_.intent(getActivity()).orderId(order.getId()).start();
                }
            }
        });

        showHistory();
        refreshHistory();
    }

    /**
     * Loads the history from the server into the local store, then shows it. Called on a status
     * push as well.
     */
    @Background
    public void refreshHistory() {
        RequestManager.getInstance().getHistory();
        onRefreshHistory();
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void onRefreshHistory() {
        showHistory();
    }

    /**
     * Shows what the local store holds, newest order first.
     */
    void showHistory() {
        adapter.clear();
        adapter.addAll(RealmManager.getInstance().getHistory());
        adapter.notifyDataSetChanged();
    }

    /**
     * The order's status in words.
     */
    @NonNull
    public static String getStatusText(@NonNull Context context, int status) {
        switch (status) {
            case STATUS_DONE:
                return context.getString(R.string.history_status_done);
            case STATUS_CANCELED:
                return context.getString(R.string.history_status_canceled);
            default:
                return context.getString(R.string.history_status_in_progress);
        }
    }

    /**
     * The dish name with its option (size), e.g. "Маргарита (30 см)".
     */
    @NonNull
    public static String getLineTitle(@NonNull Context context, @NonNull HistoryItem line) {
        MenuItemOptions1337 option = line.getItemOption();
        if (option == null) {
            return "";
        }

        String dish = option.getParentName();
        if (TextUtils.isEmpty(dish)) {
            MenuCategoryItem1337 menuItem = RealmManager.getInstance().getMenuItem(option.getParentItem());
            dish = menuItem != null ? menuItem.getName() : null;
        }

        // The option's name is a size key ("default", "small"); its description is the size shown.
        String size = option.getDescription();
        if (TextUtils.isEmpty(dish)) {
            return size != null ? size : "";
        }
        if (TextUtils.isEmpty(size) || size.equals(dish)) {
            return dish;
        }
        return dish + " " + context.getString(R.string.brackets, size);
    }

    /**
     * The names of the ingredients added to the line, comma-separated; empty when none.
     */
    @NonNull
    public static String getLineIngredients(@NonNull HistoryModel order, @NonNull HistoryItem line) {
        List<String> names = new ArrayList<>();
        for (HistoryIngredient ingredient : order.getIngredientsForItem(line.getId())) {
            MenuItemIngredient1337 item = ingredient.getItemIngredient();
            if (item != null && !TextUtils.isEmpty(item.getName())) {
                names.add(item.getName());
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * One piece of the line: the option's price plus its added ingredients.
     */
    public static double getLineUnitPrice(@NonNull HistoryModel order, @NonNull HistoryItem line) {
        double price = 0;
        MenuItemOptions1337 option = line.getItemOption();
        if (option != null && option.getPrice() != null) {
            price += option.getPrice();
        }
        for (HistoryIngredient ingredient : order.getIngredientsForItem(line.getId())) {
            MenuItemIngredient1337 item = ingredient.getItemIngredient();
            if (item != null && item.getPrice() != null) {
                price += item.getPrice();
            }
        }
        return price;
    }

    public static int getLineCount(@NonNull HistoryItem line) {
        return line.getCount() != null ? line.getCount() : 1;
    }

    /**
     * The order's sum as the server counted it, else the sum over its lines.
     */
    public static double getOrderSum(@NonNull HistoryModel order) {
        if (order.getSumKop() != null) {
            return order.getSumKop() / 100.0;
        }
        double sum = 0;
        for (HistoryItem line : order.getOrderItemOptions()) {
            sum += getLineUnitPrice(order, line) * getLineCount(line);
        }
        return sum;
    }

    /**
     * Puts the whole order into the basket and says so.
     */
    public static void repeatOrder(@NonNull Context context, int orderId) {
        BasketModel1337.getInstance().addHistoryOrder(orderId);
        Toast.makeText(context, R.string.history_added_to_basket, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rows of past orders: number, date, status, dishes and sum, with an optional "repeat" button.
     */
    public static class HistoryAdapter extends ArrayAdapter<HistoryModel> {

        private final boolean withRepeat;

        public HistoryAdapter(@NonNull Context context, boolean withRepeat) {
            super(context, 0);
            this.withRepeat = withRepeat;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_history, parent, false);
            }

            final HistoryModel order = getItem(position);
            if (order == null) {
                return view;
            }

            Context context = getContext();
            TextView number = view.findViewById(R.id.history_number);
            TextView status = view.findViewById(R.id.history_status);
            TextView items = view.findViewById(R.id.history_items);
            TextView sum = view.findViewById(R.id.history_sum);
            Button repeat = view.findViewById(R.id.history_repeat);

            number.setText(context.getString(R.string.history_order_number, order.getId()));
            ((TextView) view.findViewById(R.id.history_date)).setText(order.getDate());
            status.setText(getStatusText(context, order.getStatus()));

            List<String> titles = new ArrayList<>();
            for (HistoryItem line : order.getOrderItemOptions()) {
                int count = getLineCount(line);
                String title = getLineTitle(context, line);
                titles.add(count > 1 ? title + " × " + count : title);
            }
            items.setText(TextUtils.join(", ", titles));
            sum.setText(Utils.doubleToFormattedString(getOrderSum(order)) + context.getString(R.string.cost_suffix));

            if (withRepeat) {
                repeat.setVisibility(View.VISIBLE);
                final int orderId = order.getId();
                repeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repeatOrder(v.getContext(), orderId);
                    }
                });
            } else {
                repeat.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
