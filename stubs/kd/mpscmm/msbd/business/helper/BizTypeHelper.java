// Stand-in for the maker's master-data module: default business type of a bill type and default
// line type of a business type, from the stored parameters and base data.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Business type and line type look-ups.
 */
public class BizTypeHelper {

    /**
     * @param entity      bill entity name (the bill type already fixes it; not read here)
     * @param billTypeId  bos_billtype id
     * @param paramEntity the bill type parameter entity, e.g. "sm_billtypeparam"
     * @return the bd_biztype set as defaultbiztype on the parameter of that bill type, or null
     */
    public static DynamicObject getDefaultBizTypeObject(String entity, Long billTypeId, String paramEntity) {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache(paramEntity,
                new QFilter("billtype", "=", billTypeId).toArray());
        if (param == null) {
            return null;
        }
        DynamicObject bizType = param.getDynamicObject("defaultbiztype");
        if (bizType == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(bizType.getPkValue(), "bd_biztype");
    }

    /**
     * @return the bd_linetype set as defaultlinetype on that bd_biztype, or null
     */
    public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        if (bizType == null) {
            return null;
        }
        DynamicObject lineType = bizType.getDynamicObject("defaultlinetype");
        if (lineType == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(lineType.getPkValue(), "bd_linetype");
    }
}
