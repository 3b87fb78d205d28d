/*
 * Shows one stored order, looked up by the orderId extra. It builds one row per order line, with a
 * title, optional ingredients, the count and unit price, and an add-to-basket button. initActivity
 * sets the action bar title and then calls showOrder, so the views are bound before showOrder
 * writes into them. The line buttons and the repeat button pass the same orderId on, to the basket
 * and to FragmentHistory.repeatOrder. updateStatus can later overwrite only the status text.
 */
package ru.quarorel.dpsorder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.model.BasketModel1337;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.HistoryItem;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * One order of the history: its lines, sum, address, date and status. Each line can be put into the basket
 * alone, or the whole order at once.
 */
@EActivity(R.layout.activity_history_details)
public class ActivityHistoryDetails extends BaseDPSOrderActivity {

    /**
     * The id of the order in the local history.
     */
    @Extra
    int orderId;

    @ViewById
    TextView detailsNumber;
    @ViewById
    TextView detailsStatus;
    @ViewById
    TextView detailsDate;
    @ViewById
    TextView detailsAddress;
    @ViewById
    LinearLayout detailsLines;
    @ViewById
    TextView detailsSum;
    @ViewById
    Button detailsRepeat;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title uses the same format string as detailsNumber, so both read the same order
            // number.
            getSupportActionBar().setTitle(getString(R.string.history_order_number, orderId));
        }

        showOrder();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    /**
     * Fills the screen from the stored order. An order no longer stored shows an empty list.
     */
    void showOrder() {
        detailsNumber.setText(getString(R.string.history_order_number, orderId));
        // Clearing first keeps rows from piling up if showOrder runs again on the same screen.
        detailsLines.removeAllViews();

        HistoryModel order = RealmManager.getInstance().getHistoryOrder(orderId);
        if (order == null) {
            // Only the sum and the repeat button are reset; status, date and address keep whatever
            // they held before.
            detailsSum.setText(null);
            detailsRepeat.setEnabled(false);
            return;
        }

        detailsStatus.setText(FragmentHistory.getStatusText(this, order.getStatus()));
        detailsDate.setText(order.getDate());
        detailsAddress.setText(order.getAddress());

        LayoutInflater inflater = LayoutInflater.from(this);
        for (HistoryItem line : order.getOrderItemOptions()) {
            // Inflated with attachToRoot false, so the row takes detailsLines' layout params but
            // is added only at the end of the loop.
            View row = inflater.inflate(R.layout.item_history_line, detailsLines, false);
            TextView title = row.findViewById(R.id.line_title);
            TextView ingredients = row.findViewById(R.id.line_ingredients);
            TextView price = row.findViewById(R.id.line_price);
            Button add = row.findViewById(R.id.line_add);

            title.setText(FragmentHistory.getLineTitle(this, line));

            String ingredientNames = FragmentHistory.getLineIngredients(order, line);
            // A null or empty ingredient string hides the whole view, so no bare ingredients label
            // is shown.
            if (TextUtils.isEmpty(ingredientNames)) {
                ingredients.setVisibility(View.GONE);
            } else {
                ingredients.setVisibility(View.VISIBLE);
                ingredients.setText(getString(R.string.history_line_ingredients, ingredientNames));
            }

            // Shows the line count next to the unit price formatted by Utils, not the line total.
            price.setText(getString(R.string.count_price_format, FragmentHistory.getLineCount(line),
                    Utils.doubleToFormattedString(FragmentHistory.getLineUnitPrice(order, line))));

            // Copied into a final local so the listener keeps this line's id; orderId is read from
            // the activity field at click time.
            final int itemId = line.getId();
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasketModel1337.getInstance().addHistoryOrderItem(orderId, itemId);
                    Toast.makeText(ActivityHistoryDetails.this, R.string.history_added_to_basket, Toast.LENGTH_SHORT).show();
                }
            });

            detailsLines.addView(row);
        }

        detailsSum.setText(getString(R.string.history_sum,
                Utils.doubleToFormattedString(FragmentHistory.getOrderSum(order))));
        // An order stored without lines leaves the repeat button disabled.
        detailsRepeat.setEnabled(!order.getOrderItemOptions().isEmpty());
    }

    @Click
    void detailsRepeat() {
        FragmentHistory.repeatOrder(this, orderId);
    }

    /**
     * Shows the status a push reported for the order. A negative status (none given) is ignored.
     */
    public void updateStatus(int status) {
        // A call that arrives before the views are bound leaves detailsStatus null and is dropped;
        // status 0 is still shown.
        if (status >= 0 && detailsStatus != null) {
            detailsStatus.setText(FragmentHistory.getStatusText(this, status));
        }
    }
}
