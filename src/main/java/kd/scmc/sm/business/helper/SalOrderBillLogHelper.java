/*
 * Builds Markdown change logs that compare a sales order with its change bill.
 * compareOrderBillNXOrderBill writes a header section and a table of changed header fields, then
 * calls genMDFormatString once each for the material, receipt-plan and delivery-plan entries, and
 * returns the four texts in a map. genMDFormatString links change-bill rows to source rows through
 * a source-entry id field and writes updated, added and cancelled rows in three separate passes.
 * It uses toDisplayValue to round decimals by unit or currency precision. Delivery-plan rows sit
 * under material rows, so getDeliverEntryAndMaterialName flattens them and supplies the material
 * name shown beside each one.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;

public class SalOrderBillLogHelper {
    /**
     * Property keys read in toDisplayValue: the precision of unit objects, the settlement currency
     * on the change bill, and that currency's price and amount precisions.
     */
    private final static String UNIT_PRECISION = "precision";//数量精度、
    private final static String SETTLECURRENCY = "settlecurrency";//币别
    private final static String PRICEPRECISION = "priceprecision";//单价精度
    private final static String AMTPRECISION = "amtprecision";//金额精度

    /**
     * 更改字段对比并生成变更日志内容
     */
    public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject salOrderBill, DynamicObject xSalOrderBill) {
        // Returns null, not an empty map, when either bill is missing or the pair is not a sales
        // order followed by its change bill, so callers must check for null before reading any
        // key.
        if (salOrderBill == null || xSalOrderBill == null ||
                !"sm_salorder".equals(salOrderBill.getDataEntityType().getName()) ||
                !"sm_xsalorder".equals(xSalOrderBill.getDataEntityType().getName()))
            return null;

        // Holds four independent Markdown texts keyed sm_salorder, billentry, recplanentry and
        // orderdeliverentry; each can be rendered on its own.
        Map<String, String> rs = new HashMap<>();

        //1、主表字段变更日志记录
        String[] billfields = SalOrderBillModelHelper.getCanLogBillField;
        StringBuilder billMD = new StringBuilder();

        String salOrder = ResManager.loadKDString("销售订单", "SalOrderBillLogHelper_0", "scmc-sm-business");
        salOrder = "### 　" + salOrder + "【";
        String changeCondition = ResManager.loadKDString("变更情况", "SalOrderBillLogHelper_1", "scmc-sm-business");
        changeCondition = "】" + changeCondition + " ###";
        String headerMD = salOrder + salOrderBill.getString("billno") + changeCondition + " \n --- \n";
        billMD.append(headerMD);
        String changeOperator = ResManager.loadKDString("> 变更人：", "SalOrderBillLogHelper_2", "scmc-sm-business");
        // The modifier comes from the change bill, not the source order, because it is the person
        // who made this change.
        String operatorMD = changeOperator + SalOrderBillModelHelper.displayFieldValue("modifier", xSalOrderBill.get("modifier")) + "  \n";
        billMD.append(operatorMD);

        //获取用户设置的日期格式
        String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
        SimpleDateFormat df = new SimpleDateFormat(format);
        String changeDate = ResManager.loadKDString("> 变更单日期：", "SalOrderBillLogHelper_3", "scmc-sm-business");
        String dateMD = changeDate + SalOrderBillModelHelper.displayFieldValue("bizdate", df.format((Date) xSalOrderBill.get("bizdate"))) + "  \n";
        billMD.append(dateMD);
        String changeVersion = ResManager.loadKDString("> 变更版本：", "SalOrderBillLogHelper_4", "scmc-sm-business");
        // Version and reason are concatenated raw, so a null value appears as the text null.
        String versionMD = changeVersion + xSalOrderBill.get("version") + "  \n";
        billMD.append(versionMD);
        String changeReason = ResManager.loadKDString("> 变更原因：", "SalOrderBillLogHelper_5", "scmc-sm-business");
        String reasonMD = changeReason + xSalOrderBill.get("reason") + "   \n";
        billMD.append(reasonMD);
        String contentTitle = ResManager.loadKDString("销售订单变更内容", "SalOrderBillLogHelper_6", "scmc-sm-business");
        billMD.append('\n').append("#### 　").append(contentTitle).append(" ####").append('\n');
        // The three header cells come from a resource string, so any translation must keep three
        // columns to match the |-|-|-| separator and the three cells each data row writes.
        billMD.append(ResManager.loadKDString("|字段名称|原值|变更值|", "SalOrderBillLogHelper_7", "scmc-sm-business")).append('\n').append("|-|-|-|").append('\n');
        // A row is written only for a field whose compareField check fails, so an unchanged header
        // leaves just the table header and separator.
        for (int fi = 0; fi < billfields.length; fi++) {

            Object srcField = salOrderBill.get(billfields[fi]);
            Object newField = xSalOrderBill.get(billfields[fi]);
            if (!SalOrderBillModelHelper.compareField(srcField, newField)) {
                billMD.append('|');
                // Field labels are read from the source order's metadata, although the values come
                // from both bills.
                billMD.append(MetaDataHelper.getPropertyAlias(salOrderBill.getDataEntityType(), billfields[fi]));
                billMD.append('|');
                // A blank or empty source value leaves the original-value cell empty. The new
                // value always goes through displayFieldValue, even when it is null.
                if (StringUtils.isNotBlank(srcField) && StringUtils.isNotEmpty(srcField.toString()))
                    billMD.append(SalOrderBillModelHelper.displayFieldValue("", srcField));
                else
                    billMD.append("");
                billMD.append('|');
                billMD.append(SalOrderBillModelHelper.displayFieldValue("", newField));
                billMD.append("|\n");
            }
        }
        rs.put("sm_salorder", billMD.toString());
        //2、物料分录变更日志记录
        String[] billEntryFields = SalOrderBillModelHelper.getCanLogBillEntryField;
        String billEntryMD = "\n#### 　";
        billEntryMD = billEntryMD + ResManager.loadKDString("物料明细变更内容", "SalOrderBillLogHelper_8", "scmc-sm-business");
        billEntryMD = billEntryMD + " ####\n";
        // Material entries link to their source rows through srcbillentryid and store the kind of
        // change in entrychangetype.
        billEntryMD = billEntryMD + genMDFormatString(salOrderBill, xSalOrderBill, "billentry", "billentry", billEntryFields, "srcbillentryid", "entrychangetype");
        rs.put("billentry", billEntryMD);


        //3、收款计划分录变更日志记录
        String[] recEntryFields = SalOrderBillModelHelper.getCanLogRecEntryField;
        String billRecEntryMD = "\n#### 　";
        billRecEntryMD = billRecEntryMD + ResManager.loadKDString("收款计划变更内容", "SalOrderBillLogHelper_9", "scmc-sm-business");
        billRecEntryMD = billRecEntryMD + " ####\n";
        // Receipt-plan rows use their own link field and change-type field, so the same comparison
        // works on a different entry.
        billRecEntryMD = billRecEntryMD + genMDFormatString(salOrderBill, xSalOrderBill, "recplanentry", "recplanentry", recEntryFields, "srcbillrecentryid", "recentrychangetype");
        rs.put("recplanentry", billRecEntryMD);

        //4、发货计划分录变更日志记录
        String[] deliverEntryFields = SalOrderBillModelHelper.getCanLogDeliverEntryField;
        String billDeliverEntryMD = "\n#### 　";
        billDeliverEntryMD = billDeliverEntryMD + ResManager.loadKDString("发货计划变更内容", "SalOrderBillLogHelper_10", "scmc-sm-business");
        billDeliverEntryMD = billDeliverEntryMD + " ####\n";
        // For the delivery plan, genMDFormatString reads rows through
        // getDeliverEntryAndMaterialName instead of by these names. The names still pick the
        // column labels.
        billDeliverEntryMD = billDeliverEntryMD + genMDFormatString(salOrderBill, xSalOrderBill, "orderdeliverentry", "orderdeliverentry", deliverEntryFields, "srcbilldeliverentryid", "delentrychangetype");
        rs.put("orderdeliverentry", billDeliverEntryMD);

        return rs;
    }


    /**
     * 拼装录入markDown格式
     */
    public static String genMDFormatString(DynamicObject salOrderBill, DynamicObject xSalOrderBill, String entryName, String xEntryName, String[] billEntryFields, String srcBillEntryIdField, String entryChangeTypeField) {
        // The header row starts with a pipe and each alias ends with one, so fields a and b give
        // |A|B|.
        StringBuilder billEntryMD = new StringBuilder("|");
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(salOrderBill.getDataEntityType(), entryName, billEntryFields[fi]));
            billEntryMD.append('|');
            //发货计划需要显示物料信息
            if("delentrychangetype".equals(billEntryFields[fi]) && "orderdeliverentry".equals(entryName)){
                billEntryMD.append(ResManager.loadKDString("物料名称 |", "SalOrderBillLogHelper_11", "scmc-sm-business"));
            }
        }
        DynamicObjectCollection srcBillEntrys = null;
        DynamicObjectCollection xBillEntrys = null;

        //发货计划需要物料信息
        Map<DynamicObject, String> deliverEntryAndMaterialName = null;
        Map<DynamicObject, String> xDeliverEntryAndMaterialName = null;
        // Delivery-plan rows are nested in each material row, so both bills' rows are taken from
        // the map keys. The change-bill map is kept, because the same row objects are later used
        // to look up the name cell.
        if("orderdeliverentry".equals(entryName)){
            //源单
            deliverEntryAndMaterialName = getDeliverEntryAndMaterialName(salOrderBill);
            DynamicObjectCollection saleCollection = new DynamicObjectCollection();
            if(deliverEntryAndMaterialName != null){
                Iterator<Map.Entry<DynamicObject, String>> iterator = deliverEntryAndMaterialName.entrySet().iterator();
                while (iterator.hasNext()){
                    DynamicObject key = iterator.next().getKey();
                    saleCollection.add(key);
                }
            }
            //变更单
            xDeliverEntryAndMaterialName = getDeliverEntryAndMaterialName(xSalOrderBill);
            DynamicObjectCollection xSaleCollection = new DynamicObjectCollection();
            if(xDeliverEntryAndMaterialName != null){
                Iterator<Map.Entry<DynamicObject, String>> iterator = xDeliverEntryAndMaterialName.entrySet().iterator();
                while (iterator.hasNext()){
                    DynamicObject key = iterator.next().getKey();
                    xSaleCollection.add(key);
                }
            }
            srcBillEntrys = saleCollection;
            xBillEntrys = xSaleCollection;
        }else {
            // Other entries are read directly by name from each bill.
            srcBillEntrys = salOrderBill.getDynamicObjectCollection(entryName);
            xBillEntrys = xSalOrderBill.getDynamicObjectCollection(xEntryName);

        }


        // Without change-bill rows, only the header line is returned and no separator row is
        // written.
        if (xBillEntrys != null) {
            billEntryMD.append("\n|");
            // For example, five delivery fields plus the material column give six centred-column
            // markers.
            for (int fi = 0; fi < billEntryFields.length + ("orderdeliverentry".equals(entryName) ? 1 : 0); fi++)
                billEntryMD.append(":-:|");


            //A对B值变更
            for (int i = 0; i < xBillEntrys.size(); i++) {
                DynamicObject xBillEntry = xBillEntrys.get(i);
                Long srcBillEntryID = xBillEntry.getLong(srcBillEntryIdField);
                if (ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(entryChangeTypeField))) {
                    //查找源单上的该分录记录
                    for (int j = 0; j < srcBillEntrys.size(); j++) {
                        DynamicObject srcBillEntry = srcBillEntrys.get(j);
                        Long srcEntryPk = (Long) srcBillEntry.getPkValue();
                        // Both ids are unboxed to long before comparing, because == on two Long
                        // objects would compare references, not values.
                        if (srcBillEntryID.longValue() == srcEntryPk.longValue()) {
                            StringBuilder rowMD = new StringBuilder("\n|");
                            boolean isChange = false;
                            for (int fi = 0; fi < billEntryFields.length; fi++) {
                                Object srcField = srcBillEntry.get(billEntryFields[fi]);
                                Object newField = xBillEntry.get(billEntryFields[fi]);
                                // Decimals are converted only when both sides are BigDecimal. Both
                                // use the change-bill row's unit and the change bill's currency,
                                // so the old and new values share one precision.
                                if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
                                    srcField = toDisplayValue(xSalOrderBill, xBillEntry, billEntryFields[fi], (BigDecimal) srcField);
                                    newField = toDisplayValue(xSalOrderBill, xBillEntry, billEntryFields[fi], (BigDecimal) newField);
                                    // Only the fallback string format can give "0.00", for example
                                    // 0.004. An exact zero comes back as Integer 0 and is kept. A
                                    // source "0.00" is blanked only when the new value is blanked
                                    // too.
                                    if (newField.equals("0.00")) {
                                        newField = "";
                                        if (srcField.equals("0.00"))
                                            srcField = "";
                                    }
                                }

                                // Change-type columns always show the change bill's value and skip
                                // the comparison, so they never mark a row as changed on their
                                // own.
                                if ("entrychangetype".equals(billEntryFields[fi]) || "delentrychangetype".equals(billEntryFields[fi]) || "recentrychangetype".equals(billEntryFields[fi])) {
                                    rowMD.append(SalOrderBillModelHelper.displayFieldValue(billEntryFields[fi], newField));
                                    rowMD.append('|');
                                    //发货计划需要显示物料信息
                                    if("delentrychangetype".equals(billEntryFields[fi]) && "orderdeliverentry".equals(entryName)){
                                        // The name is looked up in the change bill's map by this
                                        // exact row object. A missing map or key appends the text
                                        // null.
                                        rowMD.append(xDeliverEntryAndMaterialName == null ? null : xDeliverEntryAndMaterialName.get(xBillEntry));
                                        rowMD.append('|');
                                    }
                                    continue;
                                }

                                // Equal values print plainly. Differing values get both old and
                                // new through displayCompareFieldValue, and the row is flagged as
                                // changed.
                                if (SalOrderBillModelHelper.compareField(srcField, newField)) {
                                    rowMD.append(SalOrderBillModelHelper.displayFieldValue(billEntryFields[fi], newField));
                                    rowMD.append('|');
                                } else {
                                    rowMD.append(SalOrderBillModelHelper.displayCompareFieldValue(srcField, newField));
                                    rowMD.append('|');
                                    isChange = true;
                                }
                            }
                            //有变化才添加到变更日志
                            if (isChange) {
                                billEntryMD.append(rowMD);
                            }
                        }
                    }
                }
            }

            //XB新增
            for (int i = 0; i < xBillEntrys.size(); i++) {
                DynamicObject xBillEntry = xBillEntrys.get(i);
                if (ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(entryChangeTypeField))) {
                    billEntryMD.append("\n|");
                    for (int fi = 0; fi < billEntryFields.length; fi++) {
                        Object newField = xBillEntry.get(billEntryFields[fi]);
                        if (newField instanceof BigDecimal) {
                            newField = toDisplayValue(xSalOrderBill, xBillEntry, billEntryFields[fi], (BigDecimal) newField);
                            if (newField.equals("0.00")) newField = "";
                        }
                        // Null is handled first because the equals call below would throw on it.
                        if (newField == null) {
                            billEntryMD.append(SalOrderBillModelHelper.displayFieldValue(billEntryFields[fi], newField));
                            billEntryMD.append('|');
                            continue;
                        }
                        if (newField.equals("")) {
                            billEntryMD.append(SalOrderBillModelHelper.displayFieldValue(billEntryFields[fi], newField));
                            billEntryMD.append('|');
                        } else {
                            billEntryMD.append('*');
                            billEntryMD.append(SalOrderBillModelHelper.displayFieldValue(billEntryFields[fi], newField));
                            billEntryMD.append("*|");

                            //发货计划需要显示物料信息----
                            if("delentrychangetype".equals(billEntryFields[fi]) && "orderdeliverentry".equals(entryName)){
                                billEntryMD.append(xDeliverEntryAndMaterialName == null ? null : xDeliverEntryAndMaterialName.get(xBillEntry));
                                billEntryMD.append('|');
                            }
                        }
                    }
                }
            }


            //XB删除
            for (int i = 0; i < xBillEntrys.size(); i++) {
                DynamicObject xBillEntry = xBillEntrys.get(i);

                if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(entryChangeTypeField))) {
                    billEntryMD.append("\n|");
                    for (int fi = 0; fi < billEntryFields.length; fi++) {
                        Object newField = xBillEntry.get(billEntryFields[fi]);
                        if (newField instanceof BigDecimal) {
                            newField = toDisplayValue(xSalOrderBill, xBillEntry, billEntryFields[fi], (BigDecimal) newField);
                            if (newField.equals("0.00")) newField = "";
                        }
                        billEntryMD.append("~~");
                        billEntryMD.append(SalOrderBillModelHelper.displayFieldValue(billEntryFields[fi], newField));
                        billEntryMD.append("~~|");

                        //发货计划需要显示物料信息----
                        if("delentrychangetype".equals(billEntryFields[fi]) && "orderdeliverentry".equals(entryName)){
                            billEntryMD.append(xDeliverEntryAndMaterialName == null ? null : xDeliverEntryAndMaterialName.get(xBillEntry));
                            billEntryMD.append('|');
                        }
                    }
                }
            }
        }


        return billEntryMD.toString();
    }

    /**
     *
     * 发货计划添加物料信息
     */
    public static Map<DynamicObject, String> getDeliverEntryAndMaterialName(DynamicObject bill) {
        // Maps each delivery row to the name of the material row that contains it, so rows of one
        // material share a value. A bill with no material rows gives an empty map, never null.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        Map<DynamicObject, String> map = new HashMap<>();
        for(DynamicObject row : entry){
            DynamicObjectCollection deliverEntry = row.getDynamicObjectCollection("orderdeliverentry");
            String materialName = "";
            // A non-null materialname wins even when empty. Otherwise the master record's name is
            // used, then the material's master record name, and with none of them the name stays
            // empty.
            if(row.getString("materialname") != null){
                materialName = row.getString("materialname");
            }else if (row.getDynamicObject("materialmasterid") != null){
                materialName = row.getDynamicObject("materialmasterid").getString("name");
            }else if(row.getDynamicObject("material") != null){
                materialName = row.getDynamicObject("material").getDynamicObject("masterid").getString("name");
            }

            if(deliverEntry != null){
                for (DynamicObject drow : deliverEntry){
                    // The name passes through getTransString before it is stored, and the same
                    // result is shared by all of that material's delivery rows.
                    map.put(drow, SalOrderBillModelHelper.getTransString(materialName));
                }
            }
        }
        return map;
    }


    /**
     * Returns one of three types: Integer 0 for a zero value or a missing unit or currency, a
     * rescaled BigDecimal for the known quantity, amount and price fields, or a two-decimal String
     * for any other field. Callers compare and display these mixed types.
     */
    private static Object toDisplayValue(DynamicObject xSalOrderBill, DynamicObject xBillEntry, String newFieldName, BigDecimal value) {
        // compareTo is used rather than equals because equals also compares scale, and 0 and 0.00
        // must both count as zero.
        if (value.compareTo(BigDecimal.ZERO) == 0)
            return 0;
        // The amount and price branches keep half-up rounding, so with precision 2 a value of
        // 1.005 becomes 1.01.
        int roundMode = RoundingMode.HALF_UP.ordinal();//默认四舍五入
        int precision = 10;//默认基本单位精度
        // Quantity uses the row unit's precision and that unit's own rounding mode. For example,
        // precision 2 with half-up turns 3.456 into 3.46.
        if ("qty".equals(newFieldName)) {
            DynamicObject unit = (DynamicObject) xBillEntry.get("unit");
            if(unit == null) return 0;
            precision = unit.getInt(SalOrderBillLogHelper.UNIT_PRECISION);
            roundMode = BillTplHelper.getRoundMode(unit);
            value = value.setScale(precision, roundMode);
            return value;
        } else if ("auxqty".equals(newFieldName) && xBillEntry.get("auxunit") != null) {
            DynamicObject unit = (DynamicObject) xBillEntry.get("auxunit");
            if(unit == null) return 0;
            precision = unit.getInt(SalOrderBillLogHelper.UNIT_PRECISION);
            roundMode = BillTplHelper.getRoundMode(unit);
            value = value.setScale(precision, roundMode);
            return value;
        } else if ("amount".equals(newFieldName) || "r_recadvanceamount".equals(newFieldName)) {
            // The entry amount and the receipt-plan advance amount both use the settlement
            // currency's amount precision with half-up rounding.
            DynamicObject settlecurrency = (DynamicObject) xSalOrderBill.get(SalOrderBillLogHelper.SETTLECURRENCY);
            if(settlecurrency == null) return 0;
            precision = settlecurrency.getInt(SalOrderBillLogHelper.AMTPRECISION);
            value = value.setScale(precision, roundMode);
            return value;
        } else if ("priceandtax".equals(newFieldName) || "price".equals(newFieldName)) {
            // Prices use the currency's price precision, which is set apart from the amount
            // precision.
            DynamicObject settlecurrency = (DynamicObject) xSalOrderBill.get(SalOrderBillLogHelper.SETTLECURRENCY);
            if(settlecurrency == null) return 0;
            precision = settlecurrency.getInt(SalOrderBillLogHelper.PRICEPRECISION);
            value = value.setScale(precision, roundMode);
            return value;
        } else if ("d_planqty".equals(newFieldName)) {
            // Planned delivery quantity takes its precision and rounding mode from the delivery
            // row's plan unit.
            DynamicObject unit = (DynamicObject) xBillEntry.get("d_planunit");
            if(unit == null) return 0;
            precision = unit.getInt(SalOrderBillLogHelper.UNIT_PRECISION);
            roundMode = BillTplHelper.getRoundMode(unit);
            value = value.setScale(precision, roundMode);
            return value;
        }
        //一般浮点型数据处理
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(value.doubleValue());
    }

}
