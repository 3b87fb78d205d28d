package ru.quarorel.dpsorder.server.model;

/**
 * The id of an order made on this device; a list of them is sent as JSON, e.g. {"id":12}.
 */
public class OrderIdModel {

    private Integer id;

    public OrderIdModel(Integer id) {
        this.id = id;
    }
}
