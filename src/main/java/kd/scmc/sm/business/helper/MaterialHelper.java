package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Defaults taken from the material.
 */
public class MaterialHelper {

    /**
     * The default tax rate of a row: the material master's, else the customer's.
     *
     * @param customer the ordering customer (bd_customer), may be null
     * @param material the row's material (bd_materialsalinfo with masterid), may be null
     * @return the tax rate record (bd_taxrate), or null
     */
    public static DynamicObject getDefaultTaxRate(DynamicObject customer, DynamicObject material) {
        DynamicObject taxRate = null;
        if (material != null) {
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                taxRate = master.getDynamicObject("taxrate");
            }
        }
        if (taxRate == null && customer != null) {
            taxRate = customer.getDynamicObject("taxrate");
        }
        if (taxRate == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(taxRate.getPkValue(), "bd_taxrate");
    }
}
