package ru.quarorel.dpsorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A bank card bound to the account. It travels between screens as an Intent extra, hence
 * Parcelable; the order sends its binding id.
 */
public class CreditCard implements Parcelable {

    @SerializedName("binding_id")
    private String bindingId;
    /**
     * Card number with the middle digits hidden, as the bank gives it.
     */
    @SerializedName("masked_pan")
    private String maskedPan;

    protected CreditCard(Parcel in) {
        bindingId = in.readString();
        maskedPan = in.readString();
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    public String getBindingId() {
        return bindingId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bindingId);
        dest.writeString(maskedPan);
    }
}
