// Stand-in for the maker's master-data module: a user's department and related orgs, from the
// stored users and org relations.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Org look-ups.
 */
public class OrgHelper {

    /**
     * @return the dept of the bos_user, or null
     */
    public static DynamicObject getDefaultDepartmentObject(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        return user == null ? null : user.getDynamicObject("dept");
    }

    /**
     * Finds the org related to orgId from one org view to another, e.g. "03" sales to "05"
     * inventory.
     *
     * @param toOrgField the relation field holding the related org, "toorg"
     * @return that org, or null when no bos_orgrelation matches
     */
    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String fromView, String toView, String toOrgField) {
        QFilter filter = new QFilter("fromorg", "=", orgId).and(new QFilter("fromview", "=", fromView))
                .and(new QFilter("toview", "=", toView));
        DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache("bos_orgrelation", filter.toArray());
        return relation == null ? null : relation.getDynamicObject(toOrgField);
    }
}
