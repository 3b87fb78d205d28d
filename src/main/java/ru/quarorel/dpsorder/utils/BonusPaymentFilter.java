package ru.quarorel.dpsorder.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Input filter for the field where the user enters how much of the order to pay with bonuses.
 * It keeps the text a plain amount (digits, at most one '.', at most two decimals) and caps a
 * whole-text replacement (setText, or typing into an empty field) at the most bonuses can pay:
 * the smaller of the balance and the total times the reduction factor, cut down to hundredths.
 * Keystrokes inside existing text that only go over the cap pass, so the field's watcher clamps
 * them. The values are captured when the filter is made.
 */
public class BonusPaymentFilter implements InputFilter {

    private static final Pattern AMOUNT = Pattern.compile("\\d*(\\.\\d{0,2})?");

    private final double maxPayment;

    /**
     * @param balance         bonus balance in whole units (not hundredths)
     * @param total           order total
     * @param reductionFactor share of the total bonuses may cover, 0..1
     */
    public BonusPaymentFilter(double balance, double total, double reductionFactor) {
        double max = Math.min(balance, total * reductionFactor);
        this.maxPayment = max > 0 ? max : 0;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();

        if (result.isEmpty())
            return null;

        // Anything that is not a plain amount is refused and the old text stays.
        if (!AMOUNT.matcher(result).matches() || result.equals("."))
            return dest.subSequence(dstart, dend);

        boolean wholeText = dstart == 0 && dend == dest.length();
        if (!wholeText)
            return null;

        double value;
        try {
            value = Double.parseDouble(result);
        } catch (NumberFormatException e) {
            return dest.subSequence(dstart, dend);
        }

        if (value <= maxPayment)
            return null;

        // Rounded down, so the replacement never exceeds the cap and the watcher leaves it as is.
        return BigDecimal.valueOf(maxPayment).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }
}
