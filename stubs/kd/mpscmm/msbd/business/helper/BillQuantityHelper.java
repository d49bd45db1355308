// Stand-in for the maker's master-data module: unit conversion of bill quantities, from the
// stored unit conversions.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Converts a quantity of a material from one measure unit to another.
 */
public class BillQuantityHelper {

    /**
     * Converts qty from srcUnit to desUnit. The same unit gives qty itself; otherwise the stored
     * conversion gives qty * numerator / denominator, rounded to the target unit's precision.
     *
     * @return 0 for a blank quantity, a missing unit or no stored conversion
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (qty == null || qty.signum() == 0 || srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        Long srcUnitId = (Long) srcUnit.getPkValue();
        Long desUnitId = (Long) desUnit.getPkValue();
        if (srcUnitId.equals(desUnitId)) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null || conv.getInt("denominator") == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal numerator = BigDecimal.valueOf(conv.getInt("numerator"));
        BigDecimal denominator = BigDecimal.valueOf(conv.getInt("denominator"));
        return qty.multiply(numerator).divide(denominator, desUnit.getInt("precision"),
                getRoundingMode(desUnit.getString("precisionaccount")));
    }

    /** "2" rounds down, "3" rounds up, anything else half up. */
    private static RoundingMode getRoundingMode(String precisionAccount) {
        if ("2".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        } else if ("3".equals(precisionAccount)) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }
}
