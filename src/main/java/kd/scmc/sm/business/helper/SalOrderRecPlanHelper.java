package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * The receipt plan (recplanentry) of a sales order.
 */
public class SalOrderRecPlanHelper {

    /**
     * Sets each receipt plan row's amount (r_recamount) from the bill's tax-inclusive total and
     * the row's ratio in percent (r_recratio), at the settlement currency's amount precision (10
     * without one). A row that needs an advance (r_needrecadvance) gets the same amount as its
     * advance (r_recadvanceamount). Rows without a ratio are left as they are.
     *
     * @param bill the sales order, with its totals calculated
     */
    public static void reCalcuRecPlanAmountByContion(DynamicObject bill) {
        DynamicObjectCollection recPlans = bill.getDynamicObjectCollection("recplanentry");
        if (recPlans.isEmpty()) {
            return;
        }
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        int precision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        BigDecimal total = bill.getBigDecimal("totalallamount");
        for (DynamicObject recPlan : recPlans) {
            BigDecimal ratio = recPlan.getBigDecimal("r_recratio");
            if (ratio == null) {
                continue;
            }
            // e.g. a total of 1130.00 and a ratio of 30 give 339.00
            BigDecimal amount = total.multiply(ratio).divide(BigDecimalUtil.HUNDRED, precision, RoundingMode.HALF_UP);
            recPlan.set("r_recamount", amount);
            if (recPlan.getBoolean("r_needrecadvance")) {
                recPlan.set("r_recadvanceamount", amount);
            }
        }
    }
}
