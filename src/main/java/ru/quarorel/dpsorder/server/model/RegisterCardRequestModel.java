package ru.quarorel.dpsorder.server.model;

/**
 * What the user entered to get a loyalty card. Settings keeps it as JSON between screens and
 * merges each step's non-null fields into it; RequestManager sends it as form fields.
 */
public class RegisterCardRequestModel {

    private String name;
    private String surname;
    private String phone;
    private String email;
    /**
     * Gender code, as in RequestManager.updateGenderBirthdayRequest.
     */
    private Integer sex;
    private String birthday;
    private String remarks;
    private String promocode;

    /**
     * Name and surname joined by a space, leaving out a missing part; null when both are missing.
     */
    public String getFullName() {
        final StringBuilder fullName = new StringBuilder();
        for (final String part : new String[]{name, surname}) {
            if (part == null || part.trim().isEmpty()) continue;
            if (fullName.length() > 0) fullName.append(' ');
            fullName.append(part.trim());
        }
        return fullName.length() > 0 ? fullName.toString() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }
}
