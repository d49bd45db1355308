package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Fields the sales order change log compares, and how their values are compared and shown.
 */
public class SalOrderBillModelHelper {

    /**
     * Head fields the change log compares.
     */
    public static final String[] getCanLogBillField = {"customer", "settlecurrency", "exchangerate",
            "totalamount", "totaltaxamount", "totalallamount"};

    /**
     * Material entry (billentry) fields, the change type first.
     */
    public static final String[] getCanLogBillEntryField = {"entrychangetype", "materialmasterid", "materialname", "unit",
            "qty", "auxqty", "price", "priceandtax", "taxrate", "amount", "amountandtax", "deliverydate"};

    /**
     * Receipt plan entry (recplanentry) fields, the change type first.
     */
    public static final String[] getCanLogRecEntryField = {"recentrychangetype", "r_recratio", "r_recamount",
            "r_needrecadvance", "r_recadvanceamount"};

    /**
     * Delivery plan entry (orderdeliverentry) fields, the change type first (the log adds a
     * material name column after it).
     */
    public static final String[] getCanLogDeliverEntryField = {"delentrychangetype", "d_planqty", "d_planunit",
            "d_plandate"};

    /**
     * Text of a value for a Markdown table cell: base data by its name (else its number), dates in
     * the current user's date format, numbers in plain notation, an empty string for null. The
     * field name is not needed for that, so change-type codes show as they are.
     */
    public static String displayFieldValue(String field, Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject baseData = (DynamicObject) value;
            String name = baseData.getString("name");
            return getTransString(StringUtils.isNotEmpty(name) ? name : baseData.getString("number"));
        }
        if (value instanceof Date) {
            String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
            return new SimpleDateFormat(format).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return getTransString(String.valueOf(value));
    }

    /**
     * Cell of a changed value: the old value, an arrow and the new value in bold.
     */
    public static String displayCompareFieldValue(Object srcValue, Object newValue) {
        return displayFieldValue("", srcValue) + " → **" + displayFieldValue("", newValue) + "**";
    }

    /**
     * Whether two values are the same: base data by id, numbers by value (scale ignored), null
     * equal to null or an empty string, anything else by equals.
     */
    public static boolean compareField(Object srcValue, Object newValue) {
        if (isEmpty(srcValue) || isEmpty(newValue)) {
            return isEmpty(srcValue) && isEmpty(newValue);
        }
        if (srcValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) srcValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (srcValue instanceof Number && newValue instanceof Number) {
            return new BigDecimal(srcValue.toString()).compareTo(new BigDecimal(newValue.toString())) == 0;
        }
        return srcValue.equals(newValue);
    }

    /**
     * Escapes the Markdown table separator "|" so the text stays in one cell; null gives "".
     */
    public static String getTransString(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("|", "\\|");
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }
}
