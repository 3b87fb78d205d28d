/*
 * Server reply to an order. It carries a success flag, an order id read from either order_id or
 * orderId, a formUrl, a reason, and bank error details read from the error key.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class OrderResponse {

    public class BankError {
        @Nullable public String code;
        @Nullable public String message;
    }

    public boolean success;
    @Nullable public String order_id;

    @Nullable public String orderId;

    @Nullable public String formUrl;

    /** Банк вернул сообщение об ошибке */
    @SerializedName("error") @Nullable
    public BankError bankErrorMessage;


    @Nullable public String reason;

}
