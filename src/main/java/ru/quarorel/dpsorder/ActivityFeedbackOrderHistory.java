/*
 * Lists the order history through FragmentHistory's adapter, drawn first from the local
 * RealmManager copy and drawn again once RequestManager.getHistory finishes on a background
 * thread. A tap returns the chosen order to the caller and closes the screen.
 */
package ru.quarorel.dpsorder;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;

/**
 * Picks the order a delivery feedback is about. Returns the order's id as "order_id" (int) and
 * its date as "order_date" (String) to ActivityFeedback.
 */
@EActivity(R.layout.activity_feedback_order_history)
public class ActivityFeedbackOrderHistory extends BaseDPSOrderActivity {

    @ViewById
    ListView orderList;

    @ViewById
    TextView orderEmpty;

    FragmentHistory.HistoryAdapter adapter;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adapter = new FragmentHistory.HistoryAdapter(this, false);
        orderList.setAdapter(adapter);
        orderList.setEmptyView(orderEmpty);
        orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without an item are ignored.
                HistoryModel order = adapter.getItem(position);
                if (order != null) {
                    chooseOrder(order);
                }
            }
        });

        // The local history is shown at once, so the list is not blank while the request runs.
        showHistory();
        loadHistory();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Background
    void loadHistory() {
        // Its return value is not used. The list is redrawn from RealmManager only, so it shows
        // what that store holds after the request.
        RequestManager.getInstance().getHistory();
        onLoadHistory();
    }

    @UiThread
    void onLoadHistory() {
        // Skips the redraw when the screen is already closing.
        if (!isFinishing()) {
            showHistory();
        }
    }

    void showHistory() {
        adapter.clear();
        adapter.addAll(RealmManager.getInstance().getHistory());
        adapter.notifyDataSetChanged();
    }

    void chooseOrder(HistoryModel order) {
        Intent result = new Intent();
        // intValue turns the id into the int that the "order_id" extra carries.
        result.putExtra("order_id", order.getId().intValue());
        // An empty string replaces a null date, so "order_date" is always a String.
        result.putExtra("order_date", order.getDate() != null ? order.getDate() : "");
        setResult(RESULT_OK, result);
        finish();
    }
}
