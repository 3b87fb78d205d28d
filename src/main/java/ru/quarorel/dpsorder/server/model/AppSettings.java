/*
 * Holds app-wide settings that the server returns and Gson deserializes, exposed through read-only
 * getters. maxPartFromAssumeByBonus combines two of the bonus fields into a ratio. No field is
 * ever set in this class, so each value is what deserialization filled in, or the Java default
 * (false, 0, null) when a key is absent.
 */
package ru.quarorel.dpsorder.server.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class AppSettings {
  @SerializedName("BONUS_PROGRAM_TEXT")
  private String bonusProgramText;

  private boolean IS_BONUS_CARD_FIELD;
  private boolean ACTION_HIDE_WITH_DONE_CONDITION;
  private String BONUS_TITLE_FOR_REFERAL;
  private String BONUS_TEXT_FOR_REFERAL;
  private String BONUS_REFERAL_DESCRIPTION;
  private int BONUS_FOR_REFER;
  private int BONUS_FOR_REFERAL;
  private int BONUS_RUBLE_POINTS;
  private int BONUS_MAX_PAYMENT;
  private boolean TELE2SMS_CONFIRM;

  @SerializedName("WAITER_CODE")
  private boolean waiterCode;

  @SerializedName("IS_ZONES")
  private boolean geoZone;

  @SerializedName("LABEL_WAITER_CODE")
  private String labelWaiterCode;


  public String getBonusProgramText() {
    return bonusProgramText;
  }

  public boolean isBonusCardField() {
    return IS_BONUS_CARD_FIELD;
  }

  public boolean isActionHideWithDoneCondition() {
    return ACTION_HIDE_WITH_DONE_CONDITION;
  }

  public String getBonusTitleForReferal() {
    return BONUS_TITLE_FOR_REFERAL;
  }

  public String getBonusTextForReferal() {
    return BONUS_TEXT_FOR_REFERAL;
  }

  public String getBonusReferalDescription() {
    return BONUS_REFERAL_DESCRIPTION;
  }

  public int getBonusForRefer() {
    return BONUS_FOR_REFER;
  }

  public int getBonusForReferal() {
    return BONUS_FOR_REFERAL;
  }

  public int getBonusRublePoints() {
    return BONUS_RUBLE_POINTS;
  }

  public int getBonusMaxPayment() {
    return BONUS_MAX_PAYMENT;
  }

  /**
   * The 1.0 factor forces double division, so 500 and 10 give 50.0 rather than an integer result.
   * A BONUS_RUBLE_POINTS of 0 yields Infinity, or NaN when both are 0, instead of throwing.
   */
  public double maxPartFromAssumeByBonus() {
    return BONUS_MAX_PAYMENT * 1.0 / BONUS_RUBLE_POINTS;
  }

  public boolean isSmsRegistrationAvailable() {
    return TELE2SMS_CONFIRM;
  }

  public boolean isWaiterCode() {
    return waiterCode;
  }

  public boolean isGeoZone() {
    return geoZone;
  }

  @Nullable
  public String getLabelWaiterCode() {
    return labelWaiterCode;
  }
}
