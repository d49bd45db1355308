package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scmc.sm.enums.ExChangeTypeEnum;

/**
 * Conversion of bill amounts to the local currency.
 */
public class AmountCalcHelper {

    /**
     * Converts a settlement-currency amount to the local currency, rounded half up to the local
     * precision. A direct quote multiplies by the rate, an indirect quote ("B") divides by it;
     * an empty exchange type counts as direct. Without a rate (null or zero), or without an
     * amount, the local amount is zero: some callers pass the bill's rate unchecked.
     *
     * @param amount       amount in the settlement currency
     * @param rate         the bill's exchange rate
     * @param precision    amount precision of the local currency
     * @param exchangeType ExChangeTypeEnum value
     * @return amount in the local currency
     */
    public static BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal rate, int precision, String exchangeType) {
        if (amount == null || rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (ExChangeTypeEnum.INDIRECTRATE.getValue().equals(exchangeType)) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
