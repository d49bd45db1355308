// Stand-in for the maker's master-data module: a user's operator and operator group in an org,
// from the stored operators and operator groups.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Operator (salesman) look-ups.
 */
public class OperatorGroupHelper {

    /**
     * Finds the bd_operator of the user in a bd_operatorgroup of the org with the given group type.
     *
     * @return "operator" and "operatorgroup"; an empty map when the user has no such operator
     */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String groupType) {
        Map<String, DynamicObject> result = new HashMap<>();
        QFilter groupFilter = new QFilter("org", "=", orgId).and(new QFilter("operatorgrouptype", "=", groupType));
        DynamicObject[] groups = BusinessDataServiceHelper.load("bd_operatorgroup", "id", groupFilter.toArray());
        if (groups == null || groups.length == 0) {
            return result;
        }
        List<Object> groupIds = new ArrayList<>();
        for (DynamicObject group : groups) {
            groupIds.add(group.getPkValue());
        }
        QFilter operatorFilter = new QFilter("operatorid", "=", userId).and(new QFilter("operatorgrpid", "in", groupIds));
        DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", operatorFilter.toArray());
        if (operator == null) {
            return result;
        }
        result.put("operator", operator);
        result.put("operatorgroup", BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup"));
        return result;
    }
}
