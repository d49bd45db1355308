package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Org defaults of sales rows.
 */
public class SalesOrgHelper {

    /**
     * The default owner of the goods a row ships: the settlement org ("10") of the inventory org
     * ("05") through the org relations.
     *
     * @param orgId      the sales org of the bill
     * @param stockOrgId the row's inventory org
     * @return the owner org id, or null when the inventory org has no settlement org
     */
    public static Long getOwnerDefaultValue(Long orgId, Long stockOrgId) {
        DynamicObject settleOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue(stockOrgId, "05",
                "10", "toorg");
        return settleOrg == null ? null : (Long) settleOrg.getPkValue();
    }
}
