package ru.quarorel.dpsorder.server.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A delivery address of the account. Gson fills it from the server's address list, whose keys are
 * the field names, and Realm keeps it locally. An address made on the phone gets a local id until
 * the server list replaces it.
 */
public class ServerAddress extends RealmObject {

    /**
     * Primary key: saveAddresses and addAddress upsert by it, getAddress1337 finds by it.
     */
    @PrimaryKey
    private Integer id;

    /**
     * The user's own label for the address, e.g. "Home".
     */
    private String name;
    private String street;
    private String house;
    private String building;
    private String corpus;
    private String apartment;
    private String entrance;
    private String floor;
    private String comment;

    /**
     * Owner account id and city id; null on an address not yet sent to the server.
     */
    private Integer account;
    private Integer city;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getCorpus() {
        return corpus;
    }

    public void setCorpus(String corpus) {
        this.corpus = corpus;
    }

    public String getApartment() {
        return apartment;
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getComment() {
        return comment;
    }

    public Integer getAccount() {
        return account;
    }

    public Integer getCity() {
        return city;
    }

    public void setCity(Integer city) {
        this.city = city;
    }

    /**
     * True when this address lies in the city cityId and names the same place as other (see
     * similarAddressWithoutCity). A null cityId matches only an address without a city.
     */
    public boolean similarAddress(ServerAddress other, Integer cityId) {
        Integer ownCity = getCity();
        boolean sameCity = ownCity == null ? cityId == null : ownCity.equals(cityId);
        return sameCity && similarAddressWithoutCity(other);
    }

    /**
     * True when street, house, building, corpus, apartment, entrance and floor all match. The
     * label, comment, account and city are not compared. Parts are compared trimmed and ignoring
     * case, and a missing part equals an empty one, so " Lenina " matches "lenina" and null
     * matches "". A null other never matches.
     */
    public boolean similarAddressWithoutCity(ServerAddress other) {
        if (other == null) {
            return false;
        }
        return samePart(getStreet(), other.getStreet())
                && samePart(getHouse(), other.getHouse())
                && samePart(getBuilding(), other.getBuilding())
                && samePart(getCorpus(), other.getCorpus())
                && samePart(getApartment(), other.getApartment())
                && samePart(getEntrance(), other.getEntrance())
                && samePart(getFloor(), other.getFloor());
    }

    private static boolean samePart(String a, String b) {
        String left = a == null ? "" : a.trim();
        String right = b == null ? "" : b.trim();
        return left.equalsIgnoreCase(right);
    }
}
