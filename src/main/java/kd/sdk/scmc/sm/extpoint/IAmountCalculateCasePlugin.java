package kd.sdk.scmc.sm.extpoint;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Extension point of the row amount calculation (scenario SCMC_SM_BILL_CALCULTEAMOUNTANDTAX):
 * a customer plugin may replace the tax-inclusive amount of a row. The tax and the
 * tax-exclusive amount are then derived again from the returned value.
 */
public interface IAmountCalculateCasePlugin {

    /**
     * Names the header or billentry fields the plugin needs in the map given to
     * calculteAmountAndTax, beyond the calculated values already in it.
     *
     * @param entityName bill entity
     * @return field names
     */
    Set<String> beforeCalculte(String entityName);

    /**
     * @param amountAndTax the tax-inclusive amount as calculated
     * @param entityName   bill entity
     * @param map          the row's calculated values and the requested fields, by field name
     * @return the tax-inclusive amount to use
     */
    BigDecimal calculteAmountAndTax(BigDecimal amountAndTax, String entityName, Map<String, Object> map);
}
