package ru.quarorel.dpsorder.server.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The loyalty card's transactions.
 */
public class TransactionsResponse {

    @SerializedName("transactions")
    private List<LoyaltyCardTransaction> transactions;

    /**
     * Never null: a missing or null "transactions" gives an empty list.
     */
    public List<LoyaltyCardTransaction> getTransactions() {
        return transactions != null ? transactions : new ArrayList<LoyaltyCardTransaction>();
    }
}
