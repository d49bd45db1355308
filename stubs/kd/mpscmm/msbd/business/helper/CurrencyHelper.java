// Stand-in for the maker's master-data module: exchange rates and their quote type, from the
// host's stored exchange rates.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Exchange rate look-ups. Exchange type "A" is a direct quote, "B" an indirect one.
 */
public class CurrencyHelper {

    private static final String DIRECT = "A";
    private static final String INDIRECT = "B";

    /**
     * @return "exchangerate" (BigDecimal) and "exchangetype" ("A" / "B") of the stored rate; an
     *         empty map when there is none
     */
    public static Map<String, Object> getExChangeRateMap(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> rateMap = BaseDataServiceHelper.getExchangeRateMap(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        if (rateMap == null || rateMap.isEmpty()) {
            return result;
        }
        result.put("exchangerate", rateMap.get("exchangeRate"));
        result.put("exchangetype", Boolean.TRUE.equals(rateMap.get("quoteType")) ? INDIRECT : DIRECT);
        return result;
    }

    /**
     * @param exchangeType "A" direct or "B" indirect (anything else counts as direct)
     * @return the stored rate in the requested quote type (the reciprocal at scale 10 when it is
     *         stored in the other type), or null when there is none
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date, String exchangeType) {
        Map<String, Object> rateMap = getExChangeRateMap(srcCurrencyId, tarCurrencyId, exRateTableId, date);
        BigDecimal rate = (BigDecimal) rateMap.get("exchangerate");
        if (rate == null) {
            return null;
        }
        boolean storedIndirect = INDIRECT.equals(rateMap.get("exchangetype"));
        if (storedIndirect == INDIRECT.equals(exchangeType)) {
            return rate;
        }
        return BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }
}
