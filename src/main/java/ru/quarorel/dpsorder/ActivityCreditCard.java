/*
 * Loads the bank cards bound to the account on a background thread behind a progress dialog and
 * lists their masked numbers. The cards field and the adapter are kept in the same order, so the
 * position of a tapped row picks its CreditCard. A failed load offers a retry or closes the
 * screen.
 */
package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.model.CreditCard;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The bank cards bound to the account, by their masked numbers. A tap returns the card to
 * ActivityCheck as "credit_card".
 */
@EActivity(R.layout.activity_credit_card)
public class ActivityCreditCard extends BaseDPSOrderActivity {

    @ViewById
    ListView list;

    @ViewById
    View empty;

    /**
     * Must stay in the same order as the adapter's rows, because onItemClick indexes it by row
     * position. showCards refills both together for that reason.
     */
    private final List<CreditCard> cards = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.credit_card_title);
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // With no cards, the empty view shows in place of the list.
        list.setEmptyView(empty);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // This putExtra overload compiles only because CreditCard is Serializable or
                // Parcelable, so the whole card object goes back to the caller.
                result.putExtra("credit_card", cards.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // The progress is shown before the load. onLoadCards hides it on every outcome, success or
        // failure.
        Utils.showProgress(this);
        loadCards();
    }

    @Background
    void loadCards() {
        // The network call runs off the UI thread. onLoadCards is @UiThread, so its result is
        // posted back to the UI thread.
        onLoadCards(RequestManager.getInstance().getCreditCards());
    }

    /**
     * A null response means the request failed: the user may retry or leave.
     */
    @UiThread
    void onLoadCards(CreditCardResponse response) {
        Utils.hideProgress();
        if (response == null) {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // The progress is shown again because onLoadCards hid it before opening
                        // the dialog.
                        Utils.showProgress(ActivityCreditCard.this);
                        loadCards();
                    } else {
                        // Leaving through any other button sets no result, so the caller gets
                        // Android's default RESULT_CANCELED.
                        finish();
                    }
                }
            });
            return;
        }
        showCards(cardsOf(response));
    }

    /**
     * CreditCardResponse declares no card list in this build (BIND_CREDIT_CARD is off and nothing
     * read its fields), so it yields none; the list then shows its empty text.
     */
    private List<CreditCard> cardsOf(CreditCardResponse response) {
        return new ArrayList<>();
    }

    private void showCards(List<CreditCard> loaded) {
        // Each card adds exactly one row below, so row i always shows cards.get(i).
        cards.clear();
        cards.addAll(loaded);
        adapter.clear();
        for (CreditCard card : cards) {
            adapter.add(card.getMaskedPan());
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }
}
