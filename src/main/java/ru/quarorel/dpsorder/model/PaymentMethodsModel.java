package ru.quarorel.dpsorder.model;

import androidx.annotation.NonNull;

/**
 * A payment method offered at checkout: the label shown in the picker and the method it stands
 * for. The picker is a plain ArrayAdapter, so toString gives the label.
 */
public class PaymentMethodsModel {

    public enum METHOD {
        CASH,
        CARD,
        CARD_COURIER,
        BONUS,
        GOOGLE_PAY
    }

    private final String text;
    private final METHOD method;

    public PaymentMethodsModel(String text, METHOD method) {
        this.text = text;
        this.method = method;
    }

    public String getText() {
        return text;
    }

    public METHOD getMethod() {
        return method;
    }

    @NonNull
    @Override
    public String toString() {
        return text != null ? text : "";
    }
}
