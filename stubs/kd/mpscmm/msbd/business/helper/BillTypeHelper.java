// Stand-in for the maker's master-data module: default bill type of an entity, from the stored
// bill types.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bill type look-ups.
 */
public class BillTypeHelper {

    /**
     * @param entity bill entity name, e.g. "sm_salorder"
     * @return the stored bos_billtype of that entity marked as default, or null
     */
    public static DynamicObject getDefaultBillTypeObject(String entity) {
        QFilter filter = new QFilter("billformid", "=", entity).and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filter.toArray());
    }
}
