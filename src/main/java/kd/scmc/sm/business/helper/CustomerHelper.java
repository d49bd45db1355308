package kd.scmc.sm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.handler.BillTplDefaultValueHandler;
import kd.scmc.sm.enums.CustomerFunction;

/**
 * Defaults taken from the ordering customer (bd_customer).
 */
public class CustomerHelper {

    /**
     * @return the customer's address, or null
     */
    public static String getAddress(DynamicObject customer) {
        return customer.getString("address");
    }

    /**
     * @return the customer's default contact (bd_linkman), else its first contact, else null
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        DynamicObject[] linkmen = BusinessDataServiceHelper.load("bd_linkman", "id,customer,name,isdefault",
                new QFilter("customer", "=", customer.getPkValue()).toArray());
        if (linkmen == null || linkmen.length == 0) {
            return null;
        }
        for (DynamicObject linkman : linkmen) {
            if (linkman.getBoolean("isdefault")) {
                return linkman;
            }
        }
        return linkmen[0];
    }

    /**
     * @return the customer's settlement type (bd_settlementtype), or null
     */
    public static DynamicObject getDefaultSettleTypeObj(DynamicObject customer) {
        return customer.getDynamicObject("settlementtypeid");
    }

    /**
     * The partner customer that takes the given function for this customer.
     *
     * @param field    the customer's field holding that partner, e.g. "delivercustomerid"
     * @param function what the partner does (receive, pay, settle); the field already names it
     * @return the partner, or the customer itself when the field is empty
     */
    public static DynamicObject getOtherCustomer(DynamicObject customer, String field, CustomerFunction function) {
        DynamicObject other = customer.getDynamicObject(field);
        return other == null ? customer : other;
    }

    /**
     * Fills the sales order's customer fields that are still empty (address, contact, settlement
     * type, receiving, paying and settling customers) with the default value handler's own step,
     * so a sales order takes the same customer defaults as any sales bill.
     *
     * @param bill       the sales order
     * @param conditions the defaulting switches of the caller; none of them concerns these fields
     */
    public static void setDefaultCustomer(DynamicObject bill, Map<Object, Object> conditions) {
        new BillTplDefaultValueHandler(bill) {
            {
                setDefaultByCustomer(bill);
            }
        };
    }
}
