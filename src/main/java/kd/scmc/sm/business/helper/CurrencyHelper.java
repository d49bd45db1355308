package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * An org's base currency and exchange rate table, and exchange rates (sales and price apps).
 */
public class CurrencyHelper {

    /** Key of the base currency id in getCurrencyAndExRateTable. */
    private static final String BASE_CURRENCY_ID = "baseCurrencyID";
    /** Key of the exchange rate table id in getCurrencyAndExRateTable. */
    private static final String EXRATE_TABLE_ID = "exRateTableID";

    /**
     * @return the org's base currency (bd_currency), or null
     */
    public static DynamicObject getCurrency(Long orgId) {
        return getOrgBaseData(orgId, "basecurrency", "bd_currency");
    }

    /**
     * @return the org's exchange rate table (bd_exratetable), or null
     */
    public static DynamicObject getExRateTable(Long orgId) {
        return getOrgBaseData(orgId, "exratetable", "bd_exratetable");
    }

    /**
     * @return "baseCurrencyID" and, when the org has one, "exRateTableID"; an empty map when
     *         the org has no base currency
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(4);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return result;
        }
        DynamicObject currency = org.getDynamicObject("basecurrency");
        if (currency == null) {
            return result;
        }
        result.put(BASE_CURRENCY_ID, (Long) currency.getPkValue());
        DynamicObject exRateTable = org.getDynamicObject("exratetable");
        if (exRateTable != null) {
            result.put(EXRATE_TABLE_ID, (Long) exRateTable.getPkValue());
        }
        return result;
    }

    /**
     * @return "exchangeRate" (BigDecimal) and "quoteType" (Boolean, true for an indirect quote)
     *         of the rate from the source to the target currency on the date; empty when none
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId,
            Date date) {
        return BaseDataServiceHelper.getExchangeRateMap(exRateTableId, srcCurrencyId, tarCurrencyId, date);
    }

    /**
     * The rate from the source to the target currency in the requested quote type (the reciprocal
     * when the rate is stored in the other type), as the master-data module gives it.
     *
     * @return the rate, or null when there is none
     */
    public static BigDecimal getExRate(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date,
            String exchangeType) {
        return kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate(srcCurrencyId, tarCurrencyId,
                exRateTableId, date, exchangeType);
    }

    /** Loads the base data record the org refers to in the field. */
    private static DynamicObject getOrgBaseData(Long orgId, String field, String entity) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return null;
        }
        DynamicObject ref = org.getDynamicObject(field);
        if (ref == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(ref.getPkValue(), entity);
    }
}
