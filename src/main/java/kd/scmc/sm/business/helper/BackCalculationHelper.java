/*
 * Recomputes the amount, tax, price and discount fields of "billentry" rows on an order bill after
 * one value changes, and keeps the header totals in step. The public methods pick rows, either by
 * the given indexes or all rows, and hand each row to calculationAmount or
 * calPriceAndDiscountamount. calculationAmount works from either the tax-inclusive total or the
 * pre-tax amount, depending on istax and propName. Header totals move by the difference between
 * the new and the stored row value, so every delta is taken before the row fields are overwritten.
 * Settlement amounts round to the settlement currency precision, local amounts round to the bill
 * currency precision, and conversion goes through AmountCalcHelper.getCurAmountByRate.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.enums.DiscountTypeEnum;

/***
 * 订单反向计算帮助类，BackCalculation+具体含义
 */
public class BackCalculationHelper {


    /**
     * 不含税金额反写价税合计金额
     *
     * @param bill    当前单据
     * @param propName 当前触发的字段名，一般是不含税或者价税合计，有的地方可能直接传amount或者amountandtax，主要用于区分，因为不含税金额和含税金额都有可能作为最终结果
     * @param model   当有在单据模型中真正set的动作时，工具类不会再set一遍，则需要自己set
     */
    public static void backCalculation(DynamicObject bill, int[] rowIndexs, String propName, IDataModel model) {
        // A null bill is ignored; every index in rowIndexs must be a valid position in billentry,
        // as no bounds check is made.
        if (bill == null) {
            return;
        }
        //获取当前单据分录信息
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (int rowindex : rowIndexs) {
            //获取当前分录行
            DynamicObject entry = entries.get(rowindex);
            // Rows are handled one at a time. Header totals change only by per-row deltas, so the
            // order of the indexes does not affect the result.
            calculationAmount(bill, entry, propName, model);
        }
    }

    /**
     * Recalculates every row from propName, then replaces totalallamount with the sum of the rows'
     * new tax-inclusive totals. That sum overrides any delta calculationAmount may already have
     * applied to totalallamount.
     */
    public static void backCalculsettlecurrencyIstax(DynamicObject bill, String propName, IDataModel model) {
        if (bill == null) {
            return;
        }
        //金额总和
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        // With no entries the header total is set to zero.
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            //获取当前分录行
            DynamicObject entry = entries.get(i);
            calculationAmount(bill, entry, propName, model);
            // Read after calculationAmount, so the sum uses the recalculated, rounded value.
            BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
            totalAllAmount = totalAllAmount.add(amountAndTax);
        }
        // Setting through the model lets the form see the change; without a model the bill object
        // is written directly.
        if (model != null) {
            model.setValue("totalallamount", totalAllAmount);
        } else {
            bill.set("totalallamount", totalAllAmount);
        }
    }

    /**
     * Same pattern as the tax-inclusive variant, but sums the pre-tax amount of every row into
     * totalamount.
     */
    public static void backCalculsettlecurrency(DynamicObject bill, String propName, IDataModel model) {
        if (bill == null) {
            return;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            calculationAmount(bill, entry, propName, model);
            BigDecimal amount = entry.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
        }
        if (model != null) {
            model.setValue("totalamount", totalAmount);
        } else {
            bill.set("totalamount", totalAmount);
        }
    }

    /**
     * Two bases are supported: a tax-inclusive total when the bill's istax is true and propName is
     * "amountandtax", otherwise a pre-tax amount when propName is "amount". If neither applies,
     * every output below stays zero and is written back as zero, except discountrate, which keeps
     * its stored value.
     */
    private static void calculationAmount(DynamicObject bill, DynamicObject entry, String propName, IDataModel model) {
        if (bill == null || entry == null) {
            return;
        }
        // A null istax counts as not tax-inclusive in this method.
        Boolean istax = (Boolean) bill.get("istax");
        // 获取税率的值
        BigDecimal taxRate = entry.getBigDecimal("taxrate");
        // The tax rate is stored as a percentage, so 13 becomes 0.1300000000 at ten decimal
        // places.
        taxRate = taxRate.divide(BigDecimalUtil.HUNDRED,10, RoundingMode.HALF_UP);
        // 整单精度（结算币精度）
        int precision = getPrecision(bill);
        // 本位币精度
        int currencyPrecision = getCurrencyPrecision(bill);
        //计算字段
        BigDecimal totalBalance = BigDecimal.ZERO; // 该行价税合计总差额
        // Each output starts at zero, and the final block writes all of them back, so fields the
        // chosen branch leaves untouched end up as zero.
        BigDecimal amountAndTax = BigDecimal.ZERO;// 价税合计
        BigDecimal curAmountAndTax = BigDecimal.ZERO;// 本位币 价税合计
        BigDecimal taxAmount = BigDecimal.ZERO;// 税额
        BigDecimal curTaxAmount = BigDecimal.ZERO;// 本位币 税额
        BigDecimal amount = BigDecimal.ZERO;// 不含税金额
        BigDecimal curamount = BigDecimal.ZERO;// 本位币 不含税金额
        BigDecimal priceAndTax = BigDecimal.ZERO;// 含税单价
        BigDecimal price = BigDecimal.ZERO;// 不含税单价
        BigDecimal discountamount = BigDecimal.ZERO;// 折扣额
        BigDecimal discountrate = entry.getBigDecimal("discountrate"); // 折扣率
        BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");// 汇率
        String exchangeType = bill.getString("exchangetype");//汇率模式
        //存在税和不存在税的情况
        if (istax != null && istax && "amountandtax".equals(propName)) {
            // 包含税，通过保存的原始数据，计算不含税、税额
            amountAndTax = entry.getBigDecimal("amountandtax");
            // The basis is rounded first, so tax and pre-tax amount come from the value the user
            // sees.
            amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
            //含税情况下汇率计算本位币保留金额，含税情况，以本位币含税为基准，其它金额反算
            curAmountAndTax = AmountCalcHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangeType);
            // Tax is extracted from the gross total: 113.00 / 1.13 × 0.13 = 13.00 at a 13 percent
            // rate.
            taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate),10, RoundingMode.HALF_UP).multiply(taxRate);
            taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
            // 本位币 税额
            curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
            //含税情况下用整单的精度保留金额
            amount = amountAndTax.subtract(taxAmount);
            amount = amount.setScale(precision, RoundingMode.HALF_UP);
            //含税情况下本位币用本位币精度保留金额
            curamount = curAmountAndTax.subtract(curTaxAmount);
            curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
            // 计算含税单价、不含税单价、折扣额、折扣率(在折扣额和折扣率直接修改)
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry, Boolean.FALSE);
            if (result != null) {
                priceAndTax = result.get("priceandtax");
                price = result.get("price");
                discountamount = result.get("discountamount");
                discountrate = result.get("discountrate");
            }
            //发生了分录的税额、不含税金额的变化，那么主表对应的汇总字段也需要发生变化
            changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
            changeTotalAmount(bill, entry, amount, "amount", "totalamount");
            changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
            changeTotalAmount(bill, entry, curAmountAndTax, "curamountandtax", "curtotalallamount");
        } else if("amount".equals(propName)){
            // 不包含税，通过保存的原始数据，计算含税金额、税额
            amount = entry.getBigDecimal("amount");
            amount = amount.setScale(precision, RoundingMode.HALF_UP);
            // For a pre-tax basis, the local pre-tax amount is converted directly, and the local
            // total is built below as local amount plus local tax.
            curamount = AmountCalcHelper.getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);

            // Tax on a net amount: 100.00 × 0.13 = 13.00, giving a total of 113.00.
            taxAmount = amount.multiply(taxRate);
            taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);
            // 本位币 税额
            curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
            //不含税情况下用整单的精度保留金额
            amountAndTax = amount.add(taxAmount);
            amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
            //不含税情况下本位币用本位币精度保留金额
            curAmountAndTax = curamount.add(curTaxAmount);
            curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
            // 计算含税单价、不含税单价、折扣额、折扣率
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry, Boolean.FALSE);
            if (result != null) {
                priceAndTax = result.get("priceandtax");
                price = result.get("price");
                discountamount = result.get("discountamount");
                discountrate = result.get("discountrate");
            }
            //发生了分录的税额、不含税金额的变化，那么主表对应的汇总字段也需要发生变化
            changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
            // Here the tax-inclusive total is derived, so its difference from the stored row value
            // is added to totalallamount. This goes through the model when one is given, unlike
            // changeTotalAmount, which always writes the bill.
            BigDecimal balance = calcTotalBalance(entry, amountAndTax, "amountandtax");//主表字段：totalallamount
            totalBalance = totalBalance.add(balance);
            if (model != null) {
                model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
            } else {
                bill.set("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
            }
            changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
            changeTotalAmount(bill, entry, curAmountAndTax, "curamountandtax", "curtotalallamount");
        }
        //剥离数据，用于回写到对应的字段
        entry.set("amount", amount);
        entry.set("curamount", curamount);
        entry.set("taxamount", taxAmount);
        entry.set("curtaxamount", curTaxAmount);
        entry.set("amountandtax", amountAndTax);
        entry.set("curamountandtax", curAmountAndTax);
        entry.set("price", price);
        entry.set("priceandtax", priceAndTax);
        entry.set("discountamount", discountamount);
        entry.set("discountrate", discountrate);
    }

    /**
     * 金额反写到含税单价、单价、折扣额、折扣率
     */
    public static void backCalculationPrice(DynamicObject bill,int[] rowIndexs) {
        // Uses FALSE, so a fixed discount is treated like a per-unit discount.
        backCalculationPrice(bill,rowIndexs,Boolean.FALSE);
    }

    /**
     * Recomputes only unit prices and discount from the stored amounts; the amounts themselves and
     * the header totals are left as they are. With isCalDiscountRate TRUE, a fixed-discount row
     * keeps its discount amount and derives a per-unit rate from it.
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexs,Boolean isCalDiscountRate) {
        if (bill == null) {
            return;
        }
        for (int rowindex : rowIndexs) {
            //获取当前单据分录信息
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            //获取当前分录行
            DynamicObject entry = entries.get(rowindex);
            // The result is null only when the row is null, and then the row is skipped.
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, entry,isCalDiscountRate);
            if (result != null) {
                BigDecimal priceAndTax = result.get("priceandtax");
                BigDecimal price = result.get("price");
                BigDecimal discountamount = result.get("discountamount");
                BigDecimal discountrate = result.get("discountrate");

                entry.set("priceandtax", priceAndTax);
                entry.set("price", price);
                entry.set("discountamount", discountamount);
                entry.set("discountrate", discountrate);
            }
        }
    }

    /**
     * 税率反写到金额、价税合计、税额、含税单价、单价
     */
    public static void backCalculationTaxRate(DynamicObject bill, int[] rowIndexs, IDataModel model) {
        // Handles a tax rate change. Tax-inclusive bills keep amountandtax and priceandtax and
        // re-derive tax, pre-tax amount and price. Pre-tax bills keep amount and price and
        // re-derive tax, total, tax-inclusive price and discount amount.
        if (bill == null) {
            return;
        }
        // Read once for every row. It must be non-null, because the branch below unboxes it.
        Boolean istax = (Boolean) bill.get("istax");
        for (int rowindex : rowIndexs) {
            //获取当前单据分录信息
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            //获取当前分录行
            DynamicObject entry = entries.get(rowindex);
            // 获取税率的值
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            taxRate = taxRate.divide(BigDecimalUtil.HUNDRED,10, RoundingMode.HALF_UP);
            // 整单精度（结算币精度）
            int precision = getPrecision(bill);
            // 本位币精度
            int currencyPrecision = getCurrencyPrecision(bill);
            //汇率模式
            String exchangeType = bill.getString("exchangetype");

            //计算字段
            BigDecimal totalBalance = BigDecimal.ZERO; // 该行价税合计总差额
            BigDecimal curTaxAmount = BigDecimal.ZERO;// 本位币 税额
            //存在税和不存在税的情况
            if (istax) {
                BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");// 汇率
                // The stored local total is kept; the local pre-tax amount is that total minus the
                // newly converted local tax.
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");//本位币含税金额
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");//含税金额
                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");//含税单价
                // Same gross-to-tax split as calculationAmount: at 6 percent, 106.00 / 1.06 × 0.06
                // = 6.00.
                BigDecimal taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate),10, RoundingMode.HALF_UP).multiply(taxRate);
                taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);//税额
                // 本位币 税额
                curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
                //订单整单精度精度
                BigDecimal amount = amountAndTax.subtract(taxAmount);
                amount = amount.setScale(precision, RoundingMode.HALF_UP);//不含税金额
                //本位币精度
                BigDecimal curamount = curAmountAndTax.subtract(curTaxAmount);
                curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);//本位币 不含税金额

                // The unit price stays at ten decimals: 11.30 / 1.13 = 10.
                BigDecimal price = priceAndTax.divide(BigDecimal.ONE.add(taxRate),10, RoundingMode.HALF_UP);//不含税单价
                //主表相关字段
                changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
                changeTotalAmount(bill, entry, amount, "amount", "totalamount");
                changeTotalAmount(bill, entry, curamount, "curamount", "curtotalamount");
                //副表相关字段
                entry.set("taxamount", taxAmount);
                entry.set("curtaxamount", curTaxAmount);
                entry.set("amount", amount);
                entry.set("curamount", curamount);
                entry.set("price", price);
            }
            else {
                //不含税的情况下，保持金额不变，重新计算税额、价税合计和含税单价
                //主要参与计算的字段
                BigDecimal amount = entry.getBigDecimal("amount");//不含税金额
                BigDecimal price = entry.getBigDecimal("price");//不含税单价
                BigDecimal curamount = entry.getBigDecimal("curamount");//本位币 不含税金额
                BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");// 汇率
                String discountType = entry.getString("discounttype");// 折扣类型
                BigDecimal	discountrate = entry.getBigDecimal("discountrate");// 折扣率
                // The net amount is kept fixed; at 13 percent, 100.00 gives tax 13.00 and a total
                // of 113.00.
                BigDecimal taxAmount = amount.multiply(taxRate);
                taxAmount = taxAmount.setScale(precision, RoundingMode.HALF_UP);//税额
                // 本位币 税额
                curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
                BigDecimal amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
                //本位币精度
                BigDecimal curAmountAndTax = curamount.add(curTaxAmount);
                curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);//本位币价税合计
                //取折扣额和折扣率，其他的一起计算
                BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                BigDecimal discountamount = BigDecimal.ZERO;
                BigDecimal qty = entry.getBigDecimal("qty");//数量
                // Percentage discount on the gross line: priceandtax 11.30, qty 10 and rate 5 give
                // 11.30 × 10 × 0.05 = 5.65.
                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    BigDecimal dividedDiscountRate = discountrate.divide(BigDecimalUtil.HUNDRED,10, RoundingMode.HALF_UP);
                    discountamount = priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }
                else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    //单位折扣额，做折扣处理，如果是固定折扣额做修正原价使用
                    discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }
                //主表相关字段
                changeTotalAmount(bill, entry, taxAmount, "taxamount", "totaltaxamount");
                // The change in this row's tax-inclusive total feeds totalallamount.
                BigDecimal balance = calcTotalBalance(entry, amountAndTax, "amountandtax");
                totalBalance = totalBalance.add(balance);
                // The model is used without a null check, so it must be supplied for pre-tax
                // bills.
                model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
                changeTotalAmount(bill, entry, curAmountAndTax, "curamountandtax", "curtotalallamount");
                //副表相关字段
                entry.set("taxamount", taxAmount);
                entry.set("curtaxamount", curTaxAmount);
                entry.set("amountandtax", amountAndTax);
                entry.set("curamountandtax", curAmountAndTax);
                entry.set("priceandtax", priceAndTax);
                entry.set("discountamount", discountamount);
                entry.set("discountrate", discountrate);
            }
        }
    }

    /**
     * 整单是否含税变化时，按价税合计或不含税金额重新计算所有分录
     */
    public static void backCalculationWholeBillIsTax(DynamicObject bill,Boolean istax, IDataModel model) {
        //根据是否含税字段，找到对应需要重新计算的字段名称
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        String propName = "";
        // The argument chooses the basis, but calculationAmount reads istax from the bill. The
        // bill must already hold the new value, or a tax-inclusive recalculation falls into
        // neither branch. The bill and the argument must both be non-null.
        if (istax) {
            propName = "amountandtax";
        }
        else {
            propName = "amount";
        }
        for (int i = 0; i < entries.size(); i++) {
            // 获取当前分录行
            DynamicObject entry = entries.get(i);
            calculationAmount(bill, entry, propName, model);
        }
    }

    /**
     * 整单汇率变化时，重新计算分录及主表的本位币金额
     */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        // Only local-currency fields change; settlement amounts and tax stay as stored.
        if (bill == null) {
            return;
        }
        Boolean istax = (Boolean) bill.get("istax");
        int currencyPrecision = getCurrencyPrecision(bill);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        //汇率模式
        String exchangeType = bill.getString("exchangetype");

        // Tax-inclusive: the total and the tax are converted separately, and the local pre-tax
        // amount is their difference.
        if (istax != null && istax) {
            BigDecimal exchangerate = bill.getBigDecimal("exchangerate");
            BigDecimal curTotalAllAmount = BigDecimal.ZERO;//头部币别价税合计
            BigDecimal curTotalAmount = BigDecimal.ZERO;//头部币别不含税合计
            for (int i = 0; i < entries.size(); i++) {
                BigDecimal amountAndTax, taxamount;
                BigDecimal curAmountAndTax = BigDecimal.ZERO;
                BigDecimal curtaxamount = BigDecimal.ZERO;
                //获取当前分录行
                DynamicObject entry = entries.get(i);
                //反写含税金额的情况
                amountAndTax = entry.getBigDecimal("amountandtax");
                taxamount = entry.getBigDecimal("taxamount");
                curAmountAndTax = AmountCalcHelper.getCurAmountByRate(amountAndTax, exchangerate, currencyPrecision, exchangeType);
                curtaxamount = AmountCalcHelper.getCurAmountByRate(taxamount, exchangerate, currencyPrecision, exchangeType);
                BigDecimal curamount = curAmountAndTax.subtract(curtaxamount);
                curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
                entry.set("curamount", curamount);
                entry.set("curtaxamount", curtaxamount);
                entry.set("curamountandtax", curAmountAndTax);
                curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
                curTotalAmount = curTotalAmount.add(curamount);
            }
            // Header local totals are rebuilt from the row sums rather than adjusted by deltas,
            // and are written to the bill directly, not through a model.
            bill.set("curtotalallamount", curTotalAllAmount);
            bill.set("curtotalamount", curTotalAmount);
        }
        else {
            // Pre-tax: the amount and the tax are converted separately, and the local total is
            // their sum at local precision.
            BigDecimal exchangerate = bill.getBigDecimal("exchangerate");
            BigDecimal curTotalAllAmount = BigDecimal.ZERO;
            BigDecimal curTotalAmount = BigDecimal.ZERO;
            for (int i = 0; i < entries.size(); i++) {
                // 获取当前分录行
                DynamicObject entry = entries.get(i);
                BigDecimal entryAmount = entry.getBigDecimal("amount");
                BigDecimal entryTaxAmount = entry.getBigDecimal("taxamount");
                // 获取本位币金额、本位币税额
                BigDecimal curamount = BigDecimal.ZERO;
                BigDecimal curtaxamount = BigDecimal.ZERO;
                curamount = AmountCalcHelper.getCurAmountByRate(entryAmount, exchangerate,
                        currencyPrecision, exchangeType);
                curtaxamount = AmountCalcHelper.getCurAmountByRate(entryTaxAmount, exchangerate,
                        currencyPrecision, exchangeType);
                BigDecimal curAmountAndTax = curamount.add(curtaxamount);
                curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);// 本位币价税合计
                // 不含税发生变化，影响分录不含税、含税原币/本币，然后才能计算的到主表的
                entry.set("curamount", curamount);
                entry.set("curtaxamount", curtaxamount);
                entry.set("curamountandtax", curAmountAndTax);
                curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
                curTotalAmount = curTotalAmount.add(curamount);
            }
            bill.set("curtotalallamount", curTotalAllAmount);
            bill.set("curtotalamount", curTotalAmount);
        }
    }


    /**
     * 当分录的不含税金额、税额、价税合计发生变化时，主表的对应的汇总数据也需要随之变化
     * @param bill  单据对象
     * @param entryInfo  分录信息
     * @param amount  新的金额，因为对应的分录的金额字段可能不唯一
     * @param entryAmountField  对应的分录上的金额字段名称
     * @param headAmountField   对应的主表上的汇总字段名称
     */
    private static void changeTotalAmount(DynamicObject bill, DynamicObject entryInfo,  BigDecimal amount, String entryAmountField, String headAmountField) {
        // A null amount leaves the header unchanged.
        if (bill == null || entryInfo == null || amount == null) {
            return;
        }
        //主表字段数值 = 主表字段数值 更新后分录数值-原分录数值
        BigDecimal balance = amount.subtract(entryInfo.getBigDecimal(entryAmountField));
        bill.set(headAmountField, bill.getBigDecimal(headAmountField).add(balance));
    }

    /**
     * 计算分录金额变化后与原分录金额的差额，用于更新主表的对应汇总数据
     * @param entryInfo  分录信息
     * @param amount     新的金额，因为对应的分录的金额字段可能不唯一
     * @param entryAmountField  对应的分录上的金额字段名称
     */
    private static BigDecimal calcTotalBalance(DynamicObject entryInfo,  BigDecimal amount, String entryAmountField) {
        // Missing input yields a zero delta, so the header is left as is.
        if (entryInfo == null || amount == null) {
            return BigDecimal.ZERO;
        }
        //差额 = 更新后分录数值-原分录数值
        return amount.subtract(entryInfo.getBigDecimal(entryAmountField));
    }

    private static int getPrecision(DynamicObject bill) {
        if (bill == null) {
            return 0;
        }
        // Settlement precision defaults to ten decimals when the bill has no settlement currency,
        // and is zero for a null bill.
        int precision = 10;
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    private static int getCurrencyPrecision(DynamicObject bill) {
        if (bill == null) {
            return 0;
        }
        // Local precision comes from the bill's "currency" field, with the same defaults.
        DynamicObject currencyObj = bill.getDynamicObject("currency");
        int currencyPrecision = 10;
        if (currencyObj != null) {
            currencyPrecision = currencyObj.getInt("amtprecision");
        }
        return currencyPrecision;
    }

    /**
     * 计算含税单价、不含税单价、折扣额、折扣率
     * 注意：固定折扣额单独处理
     */
    private static Map<String, BigDecimal> calPriceAndDiscountamount(DynamicObject bill, DynamicObject entry,Boolean isCalDiscountRate) {
        // Returns null only for a null bill or row; otherwise the map always holds four keys.
        if (bill == null || entry == null) {
            return null;
        }
        BigDecimal priceAndTax = BigDecimal.ZERO;//含税单价
        BigDecimal discountamount = BigDecimal.ZERO;//折扣额
        BigDecimal price= BigDecimal.ZERO;//不含税单价
        Boolean istax = (Boolean) bill.get("istax");
        String discountType = entry.getString("discounttype");// 折扣类型
        BigDecimal discountrate = entry.getBigDecimal("discountrate"); // 折扣率
        // A fixed discount with rate recalculation starts from the stored discount amount and a
        // zero rate, and the rate is derived below.
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
            discountrate = BigDecimal.ZERO;
            discountamount = entry.getBigDecimal("discountamount");
        }
        BigDecimal qty = entry.getBigDecimal("qty");//数量
        // Only a positive quantity is divided by. For zero or negative quantities, both prices
        // stay zero and the discount values stay as initialised above.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            //除0错误
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            taxRate = taxRate.divide(BigDecimalUtil.HUNDRED, 10, RoundingMode.HALF_UP);
            int precision = getPrecision(bill);
            // istax is unboxed here, so it must be non-null.
            if (istax) {
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");//含税总价
                amountAndTax = amountAndTax.setScale(precision,RoundingMode.HALF_UP);
                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    BigDecimal dividedDiscountRate = discountrate.divide(BigDecimalUtil.HUNDRED, 10, RoundingMode.HALF_UP);
                    // Gross price before a percentage discount: total 95.00, qty 10 and rate 5
                    // give 9.5 / 0.95 = 10, with discount 10 × 10 × 0.05 = 5.00. A rate of 100
                    // makes the divisor zero, which BigDecimal.divide rejects with an
                    // ArithmeticException.
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10, RoundingMode.HALF_UP);//定义精度
                    discountamount =  priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision,RoundingMode.HALF_UP);
                }
                else if (!DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        && (!DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) || isCalDiscountRate)) {
                    // This branch covers types other than rate, unit and fixed, plus a fixed
                    // discount being recalculated. For the fixed case, discount 20.00, total
                    // 200.00 and qty 10 give rate 2 and priceandtax 220.00 / 10 = 22.
                    if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
                        discountrate = discountamount.divide(qty, 10, RoundingMode.HALF_UP);
                        priceAndTax = amountAndTax.add(discountamount).divide(qty, 10,  RoundingMode.HALF_UP);
                    }
                    else {
                        // With no discount applied, the price is simply total / qty.
                        priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                    }
                }
                else {
                    // 单位折扣额，以及不计算折扣率的固定折扣额
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
                    discountamount = discountrate.multiply(qty);
                    discountamount = discountamount.setScale(precision,RoundingMode.HALF_UP);
                }
                // The pre-tax price is taken from the gross price at ten decimals.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate),10, RoundingMode.HALF_UP);
            }
            else {
                //不含税的情况
                BigDecimal amount = entry.getBigDecimal("amount");//不含总价
                amount = amount.setScale(precision,RoundingMode.HALF_UP);
                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    BigDecimal dividedDiscountRate = discountrate.divide(BigDecimalUtil.HUNDRED, 10, RoundingMode.HALF_UP);
                    // Pre-tax analogue of the percentage case; the discount amount is still
                    // computed on the tax-inclusive price.
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10, RoundingMode.HALF_UP);
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                    discountamount =  priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision,RoundingMode.HALF_UP);
                }
                else if (!DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        && (!DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) || isCalDiscountRate)) {
                    if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
                        // The fixed discount amount is tax-inclusive, so the per-unit pre-tax rate
                        // removes tax: 22.60 / 10 / 1.13 = 2.
                        discountrate = discountamount.divide(qty, 10,
                                RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), 10,  RoundingMode.HALF_UP);
                        price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
                        priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
                    }
                    else {
                        price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                        priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                        priceAndTax = priceAndTax.setScale(10,RoundingMode.HALF_UP);
                    }
                }
                else {
                    // 单位折扣额，以及不计算折扣率的固定折扣额
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                    discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
                    discountamount = discountamount.setScale(precision,RoundingMode.HALF_UP);
                }
            }
        }
        // Keys match the row field names that callers write back.
        Map<String,BigDecimal> result = new HashMap<>();
        result.put("priceandtax", priceAndTax);
        result.put("price",price);
        result.put("discountamount", discountamount);
        result.put("discountrate", discountrate);
        return result;
    }

    /**
     * 校验整单折扣率是否大于等于100
     */
    public static Boolean cheackDiscountRateToEntry(DynamicObject bill) {
        // Returns null for a null bill, FALSE at the first percentage-type row with a rate of 100
        // or more, and TRUE otherwise. Rows of other discount types are never flagged.
        if (bill == null) {
            return null;
        }
        BigDecimal discountrate = BigDecimal.ZERO;
        //获取当前单据分录信息
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Boolean result = Boolean.TRUE;
        for(int j = 0; j < entrys.size(); j++){
            DynamicObject entry = entrys.get(j);
            discountrate = (BigDecimal) entry.get("discountrate");
            String discounttype = (String) entry.get("discounttype");

            // The two comparisons together mean the rate is at least 100.
            if (discountrate != null && (discountrate.compareTo(BigDecimalUtil.HUNDRED) > 0
                    || discountrate.compareTo(BigDecimalUtil.HUNDRED) == 0)
                    && DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
                result = Boolean.FALSE;
                break;
            }
        }
        return result;
    }

    /**
     * 校验指定行的折扣率是否大于等于100
     */
    public static Boolean checkDiscountRateToOther(int[] rowIndexs, IDataModel model) {
        // Reads values through the model at the given row indexes. The loop does not stop at the
        // first failing row, but the result is the same.
        Boolean result = Boolean.TRUE;
        for (int i = 0; i < rowIndexs.length; i++) {
            int rowIndex = rowIndexs[i];
            BigDecimal discountrate = BigDecimal.ZERO;
            discountrate = (BigDecimal) model.getValue("discountrate", rowIndex);
            String discounttype = (String) model.getValue("discounttype", rowIndex);

            if (discountrate != null && (discountrate.compareTo(BigDecimalUtil.HUNDRED) > 0
                    || discountrate.compareTo(BigDecimalUtil.HUNDRED) == 0)
                    && DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
                result = Boolean.FALSE;
            }
        }
        return result;
    }
}
