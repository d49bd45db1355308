// Stand-in for the host platform: base data services (unit conversions from the
// bd_measureunitconv records, exchange rates from the bd_exrate records).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    private static final String MUCONV_ENTITY = "bd_measureunitconv";

    /**
     * The conversion from the source unit to the target unit (numerator, denominator): the
     * material's own first, then the general one (no material). When only the inverse direction
     * is stored, a new record with numerator and denominator swapped. Null when none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = findMUConv(materialId, srcUnitId, desUnitId);
        if (conv != null) {
            return conv;
        }
        DynamicObject inverse = findMUConv(materialId, desUnitId, srcUnitId);
        if (inverse == null) {
            return null;
        }
        conv = BusinessDataServiceHelper.newDynamicObject(MUCONV_ENTITY);
        conv.set("material", inverse.get("material"));
        conv.set("srcunit", inverse.get("desunit"));
        conv.set("desunit", inverse.get("srcunit"));
        conv.set("numerator", inverse.get("denominator"));
        conv.set("denominator", inverse.get("numerator"));
        return conv;
    }

    /** The stored conversion of that direction, the material's own before the general one. */
    private static DynamicObject findMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject[] convs = BusinessDataServiceHelper.load(MUCONV_ENTITY,
                "id,material,srcunit,desunit,numerator,denominator",
                new QFilter("srcunit", "=", srcUnitId).and(new QFilter("desunit", "=", desUnitId)).toArray());
        DynamicObject general = null;
        for (DynamicObject conv : convs) {
            DynamicObject material = conv.getDynamicObject("material");
            if (material == null) {
                if (general == null) {
                    general = conv;
                }
            } else if (Objects.equals(material.getPkValue(), materialId)) {
                return conv;
            }
        }
        return general;
    }

    /**
     * The exchange rate of the table from the source to the target currency on the date:
     * "exchangeRate" (BigDecimal) and "quoteType" (Boolean, true for an indirect quote). The
     * latest bd_exrate record effective on the date (any date when the date is null); 1 and a
     * direct quote for the same currency; an empty map when there is no rate.
     */
    public static Map<String, Object> getExchangeRateMap(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId,
                                                         Date date) {
        Map<String, Object> result = new HashMap<>();
        if (srcCurrencyId != null && srcCurrencyId.equals(tarCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate",
                "id,exratetable,srccurrency,tarcurrency,excval,quotetype,effdate",
                new QFilter("exratetable", "=", exRateTableId)
                        .and(new QFilter("srccurrency", "=", srcCurrencyId))
                        .and(new QFilter("tarcurrency", "=", tarCurrencyId)).toArray());
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            Date effDate = rate.getDate("effdate");
            if (date != null && (effDate == null || effDate.after(date))) {
                continue;
            }
            if (latest == null || isLater(effDate, latest.getDate("effdate"))) {
                latest = rate;
            }
        }
        if (latest != null) {
            result.put("exchangeRate", latest.getBigDecimal("excval"));
            result.put("quoteType", latest.getBoolean("quotetype"));
        }
        return result;
    }

    /** Whether the first effective date is later than the second; no date counts as earliest. */
    private static boolean isLater(Date first, Date second) {
        if (first == null) {
            return false;
        }
        return second == null || first.after(second);
    }
}
