/*
 * Builds the request body for placing an order, with public fields named after the server's keys.
 * String fields start empty and counters start at zero, so they are never null unless reassigned.
 * getPaymentServerType turns the app's payment method into the integer code sent to the server.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

import ru.quarorel.dpsorder.model.OrderPromotion;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;

public class Order {

    /**
     * Value placed in platform by default.
     */
    private static final int ANDROID = 1;

    public String basket = "";
    public String comment = "";
    public String phone = "";

    // адрес доставки
    public String street = "";
    public String house_number = "";
    public String litera = "";
    public String apartment = "";
    public String corpus = "";
    public String rest_name = "";
    public Integer city;

    public String name = "";
    public int cutlery = 0;
    public String pickup_time = "";
    public String codeword = "";
    public String change_from = "";
    public int points = 0;
    /**
     * Defaults to cash. Pass this value through getPaymentServerType to get its server code.
     */
    public PaymentMethodsModel.METHOD payment_type = PaymentMethodsModel.METHOD.CASH;
    public int is_mobile    = 1;
    public int is_call_back = 1;
    public String payment_binding_id;
    public int platform = ANDROID;
    public String appVersion;

    public Integer is_delivery;
    public List<OrderPromotion> actions;



    /**
     * Maps CASH to 0, CARD to 1, CARD_COURIER to 2, BONUS to 3 and GOOGLE_PAY to 5, so code 4 is
     * never produced. A null method makes the switch throw NullPointerException.
     */
    public static int getPaymentServerType(PaymentMethodsModel.METHOD method){
        switch (method) {
            case CASH:
                return 0;
            case CARD:
                return 1;
            case CARD_COURIER:
                return 2;
            case BONUS:
                return 3;
            case GOOGLE_PAY:
                return 5;
        }
        // Reached for any enum constant without a case, which is then sent as the cash code.
        return 0;
    }
}
