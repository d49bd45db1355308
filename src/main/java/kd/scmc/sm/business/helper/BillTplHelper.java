/*
 * Keeps the quantity and money fields of a bill's entry rows ("billentry") consistent with each
 * other. It rounds the pricing quantity to its unit's precision and converts it to base and
 * auxiliary quantities through material unit-conversion records. It also derives delivery
 * tolerance bounds and minimum order base quantities, and computes prices, discounts, tax and
 * local-currency amounts for each row. Row amount calculations go through initAmountInfo, which
 * reads the bill into an AmountInfo, and then getAmount, which does the arithmetic and lets
 * IAmountCalculateCasePlugin customizations adjust the tax-inclusive amount. Callers write the
 * results back either straight to the DynamicObject or through an IDataModel, and update header
 * totals either by row deltas or by re-summing every row.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ExChangeTypeEnum;
import kd.sdk.scmc.sm.extpoint.IAmountCalculateCasePlugin;

// 订单金额、数量的校验、计算
public class BillTplHelper {

	/**
	 * Written to only when the amount customization plugin step fails, just before the failure is
	 * rethrown as a business exception.
	 */
	private static final Log LOG = LogFactory.getLog(BillTplHelper.class);
	/**
	 * Each of these arrays lists the entry fields to refresh after one field changes.
	 * getEntryRefreshFields picks the array by the changed field name and returns the shared array
	 * itself, so callers must not modify it. This list serves a unit change and is the only one
	 * that includes baseunit.
	 */
	private final static String[] CHANGEUNITUPDATEPROP = { "price", "priceandtax", "discountrate", "discountamount",
			"qty", "amount", "amountandtax", "taxamount", "baseqty", "baseunit", "curamount", "curamountandtax",
			"curtaxamount", "auxqty" };
	/**
	 * For a qty change: covers baseqty and auxqty, which calcBaseQtyAndAuxQty derives from qty,
	 * but not qty itself.
	 */
	private final static String[] CHANGEQTYUPDATEPROP = { "price", "priceandtax", "amount", "amountandtax", "taxamount",
			"baseqty", "discountrate", "discountamount", "curamount", "curamountandtax", "curtaxamount", "auxqty" };
	/**
	 * For a price change: includes priceandtax, which getAmount derives from price on
	 * tax-exclusive bills.
	 */
	private final static String[] CHANGEPRICEUPDATEPROP = { "discountrate", "discountamount", "priceandtax", "amount",
			"amountandtax", "taxamount", "curamount", "curamountandtax", "curtaxamount" };
	/**
	 * For a tax-inclusive price change: includes price, which getAmount derives from priceandtax
	 * on tax-inclusive bills.
	 */
	private final static String[] CHANGEPRICEANDTAXUPDATEPROP = { "discountrate", "discountamount", "price", "amount",
			"amountandtax", "taxamount", "curamount", "curamountandtax", "curtaxamount" };
	/**
	 * For an auxqty change: includes qty and baseqty, which calcBaseQtyAndQty derives from auxqty.
	 */
	private final static String[] CHANGEAUXQTYUPDATEPROP = { "price", "priceandtax", "discountrate", "discountamount",
			"qty", "amount", "amountandtax", "taxamount", "baseqty", "curamount", "curamountandtax", "curtaxamount" };
	/**
	 * Shared by discount, tax rate, tax flag and exchange rate edits, which change amounts and
	 * prices but no quantity.
	 */
	private final static String[] CHANGEUPDATEPROP = { "price", "priceandtax", "amount", "amountandtax", "taxamount",
			"discountrate", "discountamount", "curamount", "curamountandtax", "curtaxamount" };
	/**
	 * For an ispresent change: like the discount list but also refreshes taxrateid and taxrate.
	 */
	private final static String[] CHANGEISPRESENTUPDATEPROP = { "price", "priceandtax", "taxrateid", "taxrate", "amount",
			"amountandtax", "taxamount", "discountrate", "discountamount", "curamount", "curamountandtax",
			"curtaxamount" };
	/**
	 * For a quote: the widest amount list, adding discounttype to the tax and price fields.
	 */
	private final static String[] QUOTEUPDATEPROP = { "discountrate", "discountamount", "price", "priceandtax",
			"taxrateid", "taxrate", "amount", "amountandtax", "taxamount", "curamount", "curamountandtax",
			"curtaxamount", "discounttype" };
	/**
	 * For a direct edit of amount: every other money field except amount itself.
	 */
	private final static String[] CHANGEAMOUNTUPDATEPROP = { "curamount", "taxamount", "curtaxamount", "amountandtax",
			"curamountandtax", "price", "priceandtax", "discountrate", "discountamount" };
	/**
	 * For a direct edit of amountandtax: every other money field except amountandtax itself.
	 */
	private final static String[] CHANGEAMOUNTANDTAXUPDATEPROP = { "amount", "curamount", "taxamount", "curtaxamount",
			"curamountandtax", "price", "priceandtax", "discountrate", "discountamount" };

	/**
	 * 对单据体行上的计价数量进行精度处理，并计算基本数量和辅助数量
	 * 
	 * @param bill
	 * @param rowIndex
	 * @return 基本数量是否发生变化
	 */
	public static boolean calcBaseQtyAndAuxQty(final DynamicObject bill, final int rowIndex) {
		if (bill == null) {
			return false;
		}
		final DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if (colls.size() == 0) {
			return false;
		}
		// rowIndex must lie inside the collection; only an empty collection is guarded above.
		final DynamicObject entryInfo = colls.get(rowIndex);
		if (entryInfo == null) {
			return false;
		}
		BigDecimal qty = entryInfo.getBigDecimal("qty");
		BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
		if (qty == null || baseQty == null) {
			return false; // 不需要计算基本单位数量与辅助单位数量
		}
		// Snapshot of baseqty as read, compared at the end; compareTo ignores scale, so 5.0 and
		// 5.00 count as equal.
		final BigDecimal originQty = new BigDecimal(baseQty.toString());

		final DynamicObject unit = entryInfo.getDynamicObject("unit");
		if (unit != null) {
			// The rounding mode comes from the unit's precisionaccount code through getRoundMode;
			// e.g. precision 2 with code "2" truncates 1.239 to 1.23.
			final int precision = unit.getInt("precision");
			final int precisionaccount = getRoundMode(unit);
			// 精度处理
			qty = qty.setScale(precision, precisionaccount);
			entryInfo.set("qty", qty);
			// 物料的基本单位
			final DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
			if (baseUnit != null) {
				final DynamicObject material = entryInfo.getDynamicObject("material");
				// With no material there is no conversion record to look up, so the rounded qty is
				// kept, baseqty and auxqty keep their old values and the row is reported as
				// changed.
				if (material == null) {
					return true;
				}
				final DynamicObject masterMaterial = material.getDynamicObject("masterid");
				// Reset first so that a zero qty, or a conversion that finds no record, leaves
				// baseqty at zero.
				baseQty = BigDecimal.ZERO;
				if (qty.compareTo(BigDecimal.ZERO) != 0) { // 数量为0，不需要查询换算率
					baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
				}
				entryInfo.set("baseqty", baseQty);
				final DynamicObject auxptyUnit = entryInfo.getDynamicObject("auxunit");
				if (auxptyUnit != null) {
					final String unitConvertDir = masterMaterial.getString("unitconvertdir");
					if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
							|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {// 只有换算方向允许由基本单位换算到辅助单位时才计算辅助数量
						BigDecimal auxQty = BigDecimal.ZERO;
						// auxqty is converted from the freshly computed baseqty, not from qty, so
						// both steps chain through the base unit; e.g. 2 boxes of 12 pieces give
						// 24 base pieces, which give 4 packs when a pack holds 6 pieces.
						if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
							auxQty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, auxptyUnit);
						}
						entryInfo.set("auxqty", auxQty);
					}
				}

			}
		}
		// Also true when every quantity is zero, so callers still recompute amounts for an empty
		// row; with no unit nothing was recalculated, and only that all-zero case returns true.
		if (originQty.compareTo(baseQty) != 0) {
			return true; // 改变了基本单位数量
		} else {
			if (originQty.compareTo(BigDecimal.ZERO) == 0 && qty.compareTo(BigDecimal.ZERO) == 0
					&& baseQty.compareTo(BigDecimal.ZERO) == 0) {
				return true; // origin,qty,baseQty都是0时也需要重算
			}
		}
		return false;
	}

	/**
	 * 对单据体行上的基本数量和辅助数量进行精度处理，并且同步单据模型
	 * 
	 * @param model
	 * @param rowIndex
	 */
	public static boolean calcBaseQtyAndAuxQty(final IDataModel model, final int rowIndex) {
		if (model == null) {
			return false;
		}
		// Same steps as the DynamicObject overload, but values are read and written through the
		// model; the casts expect BigDecimal values in these fields.
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", rowIndex);
		if (qty == null || baseQty == null) {
			return false; // 不需要计算基本单位数量与辅助单位数量
		}
		final BigDecimal originQty = new BigDecimal(baseQty.toString());

		final DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
		if (unit != null) {
			final int precision = unit.getInt("precision");
			final int precisionaccount = getRoundMode(unit);
			// 精度处理
			qty = qty.setScale(precision, precisionaccount);
			// Every write below happens between beginInit and endInit, which per the note in
			// calcQtyAndBaseQty keeps plugins from firing further assignments; each exit after
			// this point must call endInit.
			model.beginInit();
			model.setValue("qty", qty, rowIndex);

			// 物料的基本单位
			final DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			if (baseUnit != null) {
				final DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
				if (material == null) {
					// Init mode is closed before the early return so the model is not left in it.
					model.endInit();
					return true;
				}
				final DynamicObject masterMaterial = material.getDynamicObject("masterid");
				baseQty = BigDecimal.ZERO;
				if (qty.compareTo(BigDecimal.ZERO) != 0) { // 数量为0，不需要查询换算率
					baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
				}
				model.setValue("baseqty", baseQty, rowIndex);
				final DynamicObject auxptyUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
				if (auxptyUnit != null) {
					final String unitConvertDir = masterMaterial.getString("unitconvertdir");
					if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
							|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
						BigDecimal auxQty = BigDecimal.ZERO;
						if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
							auxQty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, auxptyUnit);
						}
						model.setValue("auxqty", auxQty, rowIndex);
					}
				}
			}
			model.endInit();
		}
		if (originQty.compareTo(baseQty) != 0) {
			return true; // 改变了基本单位数量
		} else {
			if (originQty.compareTo(BigDecimal.ZERO) == 0 && qty.compareTo(BigDecimal.ZERO) == 0
					&& baseQty.compareTo(BigDecimal.ZERO) == 0) {
				return true; // origin,qty,baseQty都是0时也需要重算
			}
		}
		return false;
	}

	/**
	 * Recomputes one row's prices, discount and amounts, then moves the header totals by the
	 * difference between each new row value and the value stored before it, so other rows need not
	 * be re-summed. Each difference must be taken before the row field is overwritten, because
	 * calcTotalBalance and changeTotalAmount read the old value from the row.
	 */
	public static void calculateBillAmount(final DynamicObject bill, final int rowIndex) {
		if (bill == null) {
			return;
		}
		BigDecimal totalBalance = BigDecimal.ZERO;
		BigDecimal totalAmountBalance = BigDecimal.ZERO;
		final DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if (colls == null || colls.size() == 0) {
			return;
		}
		// rowIndex must be valid for the collection; a null row skips the write-back, but the
		// totals update at the end still runs with zero deltas.
		final DynamicObject entryInfo = colls.get(rowIndex);

		// 初始化 传参
		AmountInfo info = initAmountInfo(bill, rowIndex);

		// 获取
		info = getAmount(info);

		if (entryInfo != null) {
			final BigDecimal amountAndTax = info.getAmountAndTax();
			final BigDecimal taxAmount = info.getTaxAmount();
			final BigDecimal amount = info.getAmount();
			final BigDecimal curAmountAndTax = info.getCurAmountAndTax();
			final BigDecimal curAmount = info.getCurAmount();
			final BigDecimal curTaxAmount = info.getCurTaxAmount();
			BigDecimal discountRate = info.getDiscountRate();
			BigDecimal discountAmount = info.getDiscountAmount();
			BigDecimal price = info.getPrice();
			BigDecimal priceAndTax = info.getPriceAndTax();

			entryInfo.set("price", price);
			entryInfo.set("priceandtax", priceAndTax);
			entryInfo.set("discountrate", discountRate);
			entryInfo.set("discountamount", discountAmount);

			// 计价含税总金额
			final BigDecimal balance = calcTotalBalance(entryInfo, amountAndTax, "amountandtax");
			// Set only after calcTotalBalance has read the old value; swapping the two lines would
			// make the delta always zero.
			entryInfo.set("amountandtax", amountAndTax);
			// 税额合计
			changeTotalAmount(bill, entryInfo, taxAmount, "taxamount", "totaltaxamount");
			// changeTotalAmount above already moved totaltaxamount by the old-to-new difference of
			// this field.
			entryInfo.set("taxamount", taxAmount);

			// 计价无税总金额
			final BigDecimal amountBalance = calcTotalBalance(entryInfo, amount, "amount");
			entryInfo.set("amount", amount);
			// 本位币含税总金额
			changeTotalAmount(bill, entryInfo, curAmountAndTax, "curamountandtax", "curtotalallamount");
			entryInfo.set("curamountandtax", curAmountAndTax);
			// 本位币无税总金额
			changeTotalAmount(bill, entryInfo, curAmount, "curamount", "curtotalamount");
			entryInfo.set("curamount", curAmount);
			entryInfo.set("curtaxamount", curTaxAmount);

			// Deltas are collected here; e.g. old amountandtax 1000 and new 1130 give 130, which
			// is added to totalallamount below.
			totalBalance = totalBalance.add(balance);
			totalAmountBalance = totalAmountBalance.add(amountBalance);
		}
		// Only totalamount and totalallamount are moved here; the tax and local-currency header
		// totals were already moved in place by changeTotalAmount, and curtaxamount has no header
		// total.
		bill.set("totalamount", bill.getBigDecimal("totalamount").add(totalAmountBalance));
		bill.set("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
	}

	/**
	 * Derives the upper and lower deliverable quantities from the row's tolerance percentages, in
	 * both the pricing and base units, rounding each with its own unit's precision and mode. With
	 * either unit missing, all four bounds are cleared to null.
	 */
	public static void calculateDeliverUpAndDownQty(final DynamicObject bill, int rowIndex) {
		DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
		DynamicObject entry = billentry.get(rowIndex);
		BigDecimal qty = entry.getBigDecimal("qty");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");
		DynamicObject baseUnit = entry.getDynamicObject("baseunit");
		DynamicObject unit = entry.getDynamicObject("unit");
		if (unit == null || baseUnit == null) {
			entry.set("deliverqtyup", null);
			entry.set("deliverbaseqtyup", null);
			entry.set("deliverqtydown", null);
			entry.set("deliverbaseqtydown", null);
			return;
		}
		final int precision = unit.getInt("precision");
		final int precisionaccount = getRoundMode(unit);
		final int basePrecision = baseUnit.getInt("precision");
		final int basePrecisionaccount = getRoundMode(baseUnit);

		// Reads the rates already stored on the row; qty, baseqty and both rates are expected to
		// be present.
		BigDecimal deliverrateup = entry.getBigDecimal("deliverrateup");
		BigDecimal deliverratedown = entry.getBigDecimal("deliverratedown");
		// e.g. qty 100 with deliverrateup 10 gives 100 × 110 / 100 = 110, and deliverratedown 5
		// gives 100 × 95 / 100 = 95.
		BigDecimal deliverqtyup = qty.multiply(BigDecimalUtil.HUNDRED.add(deliverrateup)).divide(BigDecimalUtil.HUNDRED,
				precision, precisionaccount);
		BigDecimal deliverbaseqtyup = baseQty.multiply(BigDecimalUtil.HUNDRED.add(deliverrateup))
				.divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);
		BigDecimal deliverqtydown = qty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverratedown))
				.divide(BigDecimalUtil.HUNDRED, precision, precisionaccount);
		BigDecimal deliverbaseqtydown = baseQty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverratedown))
				.divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);

		entry.set("deliverqtyup", deliverqtyup);
		entry.set("deliverbaseqtyup", deliverbaseqtyup);
		entry.set("deliverqtydown", deliverqtydown);
		entry.set("deliverbaseqtydown", deliverbaseqtydown);
	}

	/**
	 * Whole-bill variant: copies each material's quantity-control flag onto its row, takes the
	 * delivery ceiling and floor percentages from the material only when control is on, and then
	 * computes the four bounds.
	 */
	public static void calculateDeliverUpAndDownQty(DynamicObject bill) {
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

		for (final DynamicObject entry : entrys) {
			DynamicObject material = entry.getDynamicObject("material");
			if (material == null) {
				continue;
			}
			Boolean iscontrolqty = material.getBoolean("iscontrolqty");
			entry.set("iscontrolqty", iscontrolqty);
			// Rows without quantity control use zero tolerance, so their bounds equal qty and
			// baseqty rounded to their units, while their stored rate fields are left untouched.
			BigDecimal deliverrateup = BigDecimal.ZERO;
			BigDecimal deliverratedown = BigDecimal.ZERO;
			if (iscontrolqty) {
				deliverrateup = material.getBigDecimal("dlivrateceiling");
				deliverratedown = material.getBigDecimal("dlivratefloor");
				entry.set("deliverrateup", deliverrateup);
				entry.set("deliverratedown", deliverratedown);
			}
			BigDecimal qty = entry.getBigDecimal("qty");
			BigDecimal baseQty = entry.getBigDecimal("baseqty");
			DynamicObject baseUnit = entry.getDynamicObject("baseunit");
			DynamicObject unit = entry.getDynamicObject("unit");
			// Rows missing a unit, a quantity or a rate are skipped and keep their previous
			// bounds, unlike the single-row version, which clears them to null.
			if (unit == null || baseUnit == null || qty == null || baseQty == null || deliverrateup == null
					|| deliverratedown == null) {
				continue;
			}

			final int precision = unit.getInt("precision");
			final int precisionaccount = getRoundMode(unit);
			final int basePrecision = baseUnit.getInt("precision");
			final int basePrecisionaccount = getRoundMode(baseUnit);

			BigDecimal deliverqtyup = qty.multiply(BigDecimalUtil.HUNDRED.add(deliverrateup)).divide(BigDecimalUtil.HUNDRED,
					precision, precisionaccount);
			BigDecimal deliverbaseqtyup = baseQty.multiply(BigDecimalUtil.HUNDRED.add(deliverrateup))
					.divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);
			BigDecimal deliverqtydown = qty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverratedown))
					.divide(BigDecimalUtil.HUNDRED, precision, precisionaccount);
			BigDecimal deliverbaseqtydown = baseQty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverratedown))
					.divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);

			entry.set("deliverqtyup", deliverqtyup);
			entry.set("deliverbaseqtyup", deliverbaseqtyup);
			entry.set("deliverqtydown", deliverqtydown);
			entry.set("deliverbaseqtydown", deliverbaseqtydown);
		}
	}

	@SuppressWarnings("unused")
	private void calcMinOrderBaseQty(final DynamicObject bill, final int rowIndex) {
		final DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
		final DynamicObject row = billentry.get(rowIndex);
		if (row != null) {
			BigDecimal minOrderBaseQty = BigDecimal.ZERO;

			final DynamicObject masterMat = row.getDynamicObject("material");
			if (masterMat != null) {
				final BigDecimal minOrderQty = masterMat.getBigDecimal("minorderqty");
				final DynamicObject salesUnit = masterMat.getDynamicObject("salesunit"); // 销售单位
				final DynamicObject baseUnit = row.getDynamicObject("baseunit");
				if (baseUnit != null && salesUnit != null && minOrderQty != null
						&& BigDecimal.ZERO.compareTo(minOrderQty) != 0) { // 基本单位和销售单位和最小订货量都不为空
					minOrderBaseQty = BillTplHelper.getDesQtyConv(masterMat.getDynamicObject("masterid"), salesUnit,
							minOrderQty, baseUnit);
				}
			}

			row.set("minorderbaseqty", minOrderBaseQty);
		}
	}

	/**
	 * 根据单据体行上的辅助数量计算基本数量和计价数量
	 * 
	 * @param bill
	 * @param rowIndex
	 */
	public static boolean calcBaseQtyAndQty(final DynamicObject bill, final int rowIndex) {
		if (bill == null) {
			return false;
		}
		final DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if (colls.size() == 0) {
			return false;
		}
		final DynamicObject entryInfo = colls.get(rowIndex);
		BigDecimal auxqty = entryInfo.getBigDecimal("auxqty");
		final DynamicObject auxunit = entryInfo.getDynamicObject("auxunit");
		BigDecimal qty = entryInfo.getBigDecimal("qty");
		// qty must be non-null here; its copy is compared at the end to report whether the pricing
		// quantity changed.
		final BigDecimal originQty = new BigDecimal(qty.toString());

		if (auxunit != null) {
			final DynamicObject material = entryInfo.getDynamicObject("material");
			if (material == null) {
				// Reports a change without converting anything when the row has no material.
				return true;
			}

			final DynamicObject masterMaterial = material.getDynamicObject("masterid");
			// 物料的基本单位
			final DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
			if (baseUnit != null) {
				final String unitConvertDir = masterMaterial.getString("unitconvertdir");
				// Runs only when the material's conversion direction allows going from auxiliary
				// to base; in other directions qty and baseqty stay as entered.
				if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
						|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
					BigDecimal baseQty = BigDecimal.ZERO;
					// auxqty must be non-null once an auxiliary unit is set; e.g. 4 packs of 6
					// give 24 base pieces, then 2 boxes of 12 for qty.
					if (auxqty.compareTo(BigDecimal.ZERO) != 0) {
						baseQty = BillTplHelper.getDesQtyConv(masterMaterial, auxunit, auxqty, baseUnit);
					}
					entryInfo.set("baseqty", baseQty);

					// qty becomes zero when baseqty is zero or the row has no pricing unit, and
					// that counts as a change if qty was non-zero.
					qty = BigDecimal.ZERO;
					if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
						final DynamicObject unit = entryInfo.getDynamicObject("unit");
						if (unit != null) {
							qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
						}
					}
					entryInfo.set("qty", qty);
				}
			}
		}
		if (originQty.compareTo(qty) != 0) {
			return true; // 改变了计价数量
		}
		return false;
	}

	/**
	 * 根据单据体行上的辅助数量计算基本数量和计价数量，并同步单据模型
	 * 
	 * @param model
	 * @param rowIndex
	 */
	public static boolean calcBaseQtyAndQty(final IDataModel model, final int rowIndex) {
		if (model == null) {
			return false;
		}
		BigDecimal auxqty = (BigDecimal) model.getValue("auxqty", rowIndex);
		final DynamicObject auxunit = (DynamicObject) model.getValue("auxunit", rowIndex);
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
		// Same steps as the DynamicObject overload, reading and writing through the model; qty
		// must be non-null.
		final BigDecimal originQty = new BigDecimal(qty.toString());

		if (auxunit != null) {
			final DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			if (material == null) {
				return true;
			}
			final DynamicObject masterMaterial = material.getDynamicObject("masterid");
			// 物料的基本单位
			final DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			if (baseUnit != null) {
				final String unitConvertDir = masterMaterial.getString("unitconvertdir");
				if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
						|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
					BigDecimal baseQty = BigDecimal.ZERO;
					if (auxqty.compareTo(BigDecimal.ZERO) != 0) {
						baseQty = BillTplHelper.getDesQtyConv(masterMaterial, auxunit, auxqty, baseUnit);
					}

					// Init mode starts only after the conversion lookup and covers just the two
					// writes, so the baseqty and qty updates land together.
					model.beginInit();
					model.setValue("baseqty", baseQty, rowIndex);

					qty = BigDecimal.ZERO;
					if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
						final DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
						if (unit != null) {
							qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
						}
					}
					model.setValue("qty", qty, rowIndex);
					model.endInit();
				}
			}
		}
		if (originQty.compareTo(qty) != 0) {
			return true; // 改变了计价数量
		}
		return false;
	}

	/**
	 * Fills minorderbaseqty on every row by reading the material's master record, minimum order
	 * quantity and sales unit through dotted property paths on the row.
	 */
	public static void calcMinOrderBaseQty(final DynamicObject bill) {
		if (bill == null) {
			return;
		}
		final DynamicObjectCollection entryInfos = bill.getDynamicObjectCollection("billentry");
		if (entryInfos.isEmpty()) {
			return;
		}
		for (int i = 0; i < entryInfos.size(); i++) {
			final DynamicObject entryInfo = entryInfos.get(i);
			BigDecimal minOrderBaseQty = BigDecimal.ZERO;

			final DynamicObject masterMat = entryInfo.getDynamicObject("material.masterid");
			final BigDecimal minOrderQty = entryInfo.getBigDecimal("material.minorderqty");
			final DynamicObject salesUnit = entryInfo.getDynamicObject("material.salesunit"); // 销售单位
			final DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
			if (masterMat != null && baseUnit != null && salesUnit != null && minOrderQty != null
					&& BigDecimal.ZERO.compareTo(minOrderQty) != 0) { // 物料和基本单位和销售单位和最小订货量都不为空
				// e.g. a minimum of 2 in a sales unit of 12 base pieces gives 24; rows missing any
				// input, or with a zero minimum, get zero.
				minOrderBaseQty = BillTplHelper.getDesQtyConv(masterMat, salesUnit, minOrderQty, baseUnit);
			}
			entryInfo.set("minorderbaseqty", minOrderBaseQty);
		}
	}

	/**
	 * Converts srcQty from srcUnit to desUnit for one master material. The result is zero for a
	 * missing input, a zero quantity, or a conversion record that is missing or has a zero
	 * denominator.
	 */
	public static BigDecimal getDesQtyConv(final DynamicObject matMasterID, final DynamicObject srcUnit,
			final BigDecimal srcQty, final DynamicObject desUnit) {

		// 1.入参判断
		if (matMasterID == null || srcUnit == null || desUnit == null || srcQty == null
				|| srcQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}

		// 2.相等则直接返回
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			// The same unit returns the quantity unchanged, without rounding it to desUnit's
			// precision.
			return srcQty;
		}

		// 3.通过公共方法，返回的是换算数据对象（dynamicObject）
		DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) matMasterID.getPkValue(),
				(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());

		// 4.有转换关系，则按分子/分母换算
		if (muConv != null && muConv.getInt("denominator") != 0) {
			// The result is rounded to the target unit's precision and mode; e.g. srcQty 3 with
			// numerator 12, denominator 1 and precision 0 gives 36, and numerator 1, denominator 3
			// with precision 2 gives 1.00.
			final int precision = desUnit.getInt("precision");
			return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
					.divide(new BigDecimal(muConv.getInt("denominator")), precision, getRoundMode(desUnit));
		}

		return BigDecimal.ZERO;
	}

	/**
	 * 按行重算金额，通过模型刷新行金额及表头合计
	 * 
	 * @param bill
	 * @param rowIndexs
	 * @param model
	 */
	public static void calculateAmount(final DynamicObject bill, final int[] rowIndexs, IDataModel model) {
		if (bill == null) {
			return;
		}
		BigDecimal totalBalance = BigDecimal.ZERO;
		BigDecimal totalAmountBalance = BigDecimal.ZERO;
		// Uses the same row-delta scheme as calculateBillAmount, repeated for each listed index;
		// the deltas add up across rows, so the header totals change once at the end.
		for (final int rowIndex : rowIndexs) {
			final DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
			// An empty collection returns before the header totals are written.
			if (colls == null || colls.size() == 0) {
				return;
			}
			final DynamicObject entryInfo = colls.get(rowIndex);

			// 初始化 传参
			AmountInfo info = initAmountInfo(bill, rowIndex);

			// 获取
			info = getAmount(info);

			if (entryInfo != null) {
				final BigDecimal amountAndTax = info.getAmountAndTax();
				final BigDecimal taxAmount = info.getTaxAmount();
				final BigDecimal amount = info.getAmount();
				final BigDecimal curAmountAndTax = info.getCurAmountAndTax();
				final BigDecimal curAmount = info.getCurAmount();
				final BigDecimal curTaxAmount = info.getCurTaxAmount();
				BigDecimal discountRate = info.getDiscountRate();
				BigDecimal discountAmount = info.getDiscountAmount();
				BigDecimal price = info.getPrice();
				BigDecimal priceAndTax = info.getPriceAndTax();

				entryInfo.set("price", price);
				entryInfo.set("priceandtax", priceAndTax);
				entryInfo.set("discountrate", discountRate);
				entryInfo.set("discountamount", discountAmount);

				// 计价含税总金额
				final BigDecimal balance = calcTotalBalance(entryInfo, amountAndTax, "amountandtax");
				// amountandtax and amount are written through the model, while the other row
				// fields go straight to entryInfo; each delta was read from the row before these
				// writes.
				model.setValue("amountandtax", amountAndTax, rowIndex);
				// 税额合计
				changeTotalAmount(bill, entryInfo, taxAmount, "taxamount", "totaltaxamount");
				entryInfo.set("taxamount", taxAmount);

				// 计价无税总金额
				final BigDecimal amountBalance = calcTotalBalance(entryInfo, amount, "amount");
				model.setValue("amount", amount, rowIndex);
				// 本位币含税总金额
				changeTotalAmount(bill, entryInfo, curAmountAndTax, "curamountandtax", "curtotalallamount");
				entryInfo.set("curamountandtax", curAmountAndTax);
				// 本位币无税总金额
				changeTotalAmount(bill, entryInfo, curAmount, "curamount", "curtotalamount");
				entryInfo.set("curamount", curAmount);
				entryInfo.set("curtaxamount", curTaxAmount);

				totalBalance = totalBalance.add(balance);
				totalAmountBalance = totalAmountBalance.add(amountBalance);
			}
		}

		// These two header totals go through the model; the tax and local-currency header totals
		// were already moved on bill by changeTotalAmount.
		model.setValue("totalamount", bill.getBigDecimal("totalamount").add(totalAmountBalance));
		model.setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
	}

	@Deprecated
	public static BigDecimal calculateAmount(final DynamicObject bill, final int rowIndex) {
		// Deprecated entry point that computes nothing and always returns null.
		return null;
	}

	public static void calculateAmount4WholeBill(final DynamicObject bill, final IDataModel model) { // 有model则通过model设值;无model则直接设置到bill;
		if (bill == null) {
			return;
		}
		// Unlike the delta-based methods, the totals here start from zero and re-sum every row, so
		// whatever the header held before is discarded.
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal curTotalAllAmount = BigDecimal.ZERO;
		BigDecimal curTotalAmount = BigDecimal.ZERO;
		final DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		if (colls == null || colls.size() == 0) {
			return;
		}
		for (int i = 0; i < colls.size(); i++) {

			final DynamicObject entryInfo = colls.get(i);

			// 初始化 传参
			AmountInfo info = initAmountInfo(bill, i);

			// 获取
			info = getAmount(info);

			// getAmount always sets the three settlement amounts, but it refreshes the
			// local-currency ones only when its exchange-rate condition holds.
			BigDecimal amountAndTax = info.getAmountAndTax();
			BigDecimal taxAmount = info.getTaxAmount();
			BigDecimal amount = info.getAmount();
			BigDecimal curAmountAndTax = info.getCurAmountAndTax();
			BigDecimal curAmount = info.getCurAmount();
			BigDecimal curTaxAmount = info.getCurTaxAmount();

			BigDecimal discountRate = info.getDiscountRate();
			BigDecimal discountAmount = info.getDiscountAmount();
			BigDecimal price = info.getPrice();
			BigDecimal priceAndTax = info.getPriceAndTax();

			entryInfo.set("price", price);
			entryInfo.set("priceandtax", priceAndTax);
			entryInfo.set("discountamount", discountAmount);
			entryInfo.set("discountrate", discountRate);

			if (model != null) {
				// Only these two row fields and the two matching header totals go through the
				// model when one is given; everything else is always set on bill directly.
				model.setValue("amount", amount, i);// 计价无税金额
				model.setValue("amountandtax", amountAndTax, i);// 计价含税金额
			} else {
				entryInfo.set("amount", amount);
				entryInfo.set("amountandtax", amountAndTax);
			}

			entryInfo.set("taxamount", taxAmount);
			entryInfo.set("curamountandtax", curAmountAndTax);
			entryInfo.set("curamount", curAmount);
			entryInfo.set("curtaxamount", curTaxAmount);

			totalAllAmount = totalAllAmount.add(amountAndTax);
			totalAmount = totalAmount.add(amount);
			totalTaxAmount = totalTaxAmount.add(taxAmount);

			curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
			curTotalAmount = curTotalAmount.add(curAmount);

		}

		if (model != null) {
			model.setValue("totalallamount", totalAllAmount);
			model.setValue("totalamount", totalAmount);
		} else {
			bill.set("totalallamount", totalAllAmount);
			bill.set("totalamount", totalAmount);
		}
		// Tax and local-currency header totals are set on bill even when a model is given.
		bill.set("totaltaxamount", totalTaxAmount);
		bill.set("curtotalallamount", curTotalAllAmount);
		bill.set("curtotalamount", curTotalAmount);
	}


	/**
	 * 按分录金额的变化量调整表头合计金额
	 * 
	 * @param bill
	 * @param entryInfo
	 * @param amount
	 * @param entryAmountField
	 *            分录金额字段
	 * @param headAmountField
	 *            表头合计字段
	 */
	private static void changeTotalAmount(final DynamicObject bill, final DynamicObject entryInfo,
			final BigDecimal amount, final String entryAmountField, final String headAmountField) {
		if (bill == null || entryInfo == null || amount == null) {
			return;
		}
		// Header total moves by new minus stored row value; e.g. a taxamount of 117 replaced by
		// 130 adds 13 to totaltaxamount, and a null new amount leaves the header unchanged.
		final BigDecimal balance = amount.subtract(entryInfo.getBigDecimal(entryAmountField));
		bill.set(headAmountField, bill.getBigDecimal(headAmountField).add(balance));
	}

	private static BigDecimal calcTotalBalance(final DynamicObject entryInfo, final BigDecimal amount,
			final String entryAmountField) {
		// Returns new minus stored without touching the header; the caller adds the results up,
		// and a null new amount counts as no change.
		if (entryInfo == null || amount == null) {
			return BigDecimal.ZERO;
		}
		return amount.subtract(entryInfo.getBigDecimal(entryAmountField));
	}

	/**
	 * Rounds qty to its unit and converts it to baseqty only; unlike calcBaseQtyAndAuxQty, it
	 * leaves auxqty alone and reports nothing.
	 */
	public static void calcQtyAndBaseQty(final int rowIndex, final DynamicObject bill) {
		if (bill == null) {
			return;
		}

		final DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
		// rowIndex must be valid for the collection.
		final DynamicObject entry = billentry.get(rowIndex);

		BigDecimal qty = entry.getBigDecimal("qty");

		final DynamicObject unit = entry.getDynamicObject("unit");
		if (unit != null && qty != null) {
			final int precision = unit.getInt("precision");
			final int precisionaccount = getRoundMode(unit);
			qty = qty.setScale(precision, precisionaccount);
			entry.set("qty", qty);

			final DynamicObject baseUnit = entry.getDynamicObject("baseunit");
			if (baseUnit != null) {
				final DynamicObject material = entry.getDynamicObject("material");
				if (material == null) {
					// The rounded qty is already stored; with no material, baseqty keeps its old
					// value.
					return;
				}

				final DynamicObject masterMaterial = material.getDynamicObject("masterid");
				BigDecimal baseQty = BigDecimal.ZERO;
				if (qty.compareTo(BigDecimal.ZERO) != 0) {// 数量为0，不需要查询换算率
					baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
				}
				entry.set("baseqty", baseQty);
			}
		}
	}

	public static void calcQtyAndBaseQty(final int rowIndex, final IDataModel model) {
		// model must be non-null; only the model is read and written.
		BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);

		final DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
		if (unit != null && qty != null) {
			final int precision = unit.getInt("precision");
			final int precisionaccount = getRoundMode(unit);
			qty = qty.setScale(precision, precisionaccount);
			// 数据填充前先begininit，避免在插件触发其他赋值操作
			model.beginInit();
			model.setValue("qty", qty, rowIndex);

			final DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
			if (baseUnit != null) {
				final DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
				if (material == null) {
					// Init mode is closed before the early return so the model is not left in it.
					model.endInit();
					return;
				}

				final DynamicObject masterMaterial = material.getDynamicObject("masterid");
				BigDecimal baseQty = BigDecimal.ZERO;
				if (qty.compareTo(BigDecimal.ZERO) != 0) {// 数量为0，不需要查询换算率
					baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
				}
				model.setValue("baseqty", baseQty, rowIndex);
			}
			model.endInit();
		}
	}

	/**
	 * Returns the int rounding constant that BigDecimal.setScale and divide take; RoundingMode
	 * ordinals match those constants, e.g. UP 0, DOWN 1, HALF_UP 4. A null unit rounds half up.
	 */
	public static int getRoundMode(final DynamicObject unit) {
		if (unit == null) {
			return RoundingMode.HALF_UP.ordinal();
		}
		final String precisionaccount = unit.getString("precisionaccount");
		int roundMode = RoundingMode.HALF_UP.ordinal();
		// e.g. at precision 0, code "2" turns 2.7 into 2, code "3" turns 2.1 into 3, and any other
		// code turns 2.5 into 3.
		if ("2".equals(precisionaccount)) {// 舍去
			roundMode = RoundingMode.DOWN.ordinal();
		} else if ("3".equals(precisionaccount)) {// 进一
			roundMode = RoundingMode.UP.ordinal();
		} else { // 四舍五入
			roundMode = RoundingMode.HALF_UP.ordinal();
		}
		return roundMode;
	}

	@Deprecated
	public static BigDecimal getUnitRateConv(final Long materialId, final Long srcUnitId, final Long desUnitId) {
		BigDecimal unitRate = null;
		if (materialId != null && srcUnitId != null && desUnitId != null) {
			if (srcUnitId.longValue() == desUnitId.longValue()) {
				unitRate = BigDecimal.ONE;
			} else {
				final DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
				if (muConv != null && muConv.getInt("numerator") != 0) {
					// e.g. numerator 1 and denominator 3 give 0.3333333333.
					unitRate = (new BigDecimal(muConv.getInt("numerator")))
							.divide(new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP.ordinal());
				}
			}
		} else {
			unitRate = BigDecimal.ZERO;
		}
		if (unitRate == null) {
			unitRate = BigDecimal.ZERO;
		}
		return unitRate;
	}

	/**
	 * 检查单据是否有按钮权限
	 * 
	 * @param itemKey
	 * @param org
	 * @return
	 */
	public static boolean checkPermission(final String itemKey, final DynamicObject org, final String appID,
			final String formID) {
		// Row actions not listed below need no check and return true.
		boolean hasPer = true;
		switch (itemKey) {
		case "rowterminate": // 行终止
			// Each row action maps to a fixed permission id, which getUserPermission checks for
			// the current user in the given org.
			hasPer = getUserPermission("01RJEMDWF33R", org, appID, formID);
			break;
		case "rowunterminate": // 取消行终止
			hasPer = getUserPermission("01RJGZA78NV8", org, appID, formID);
			break;
		case "rowclose": // 行关闭
			hasPer = getUserPermission("0DAQSVNVIT3U", org, appID, formID);
			break;
		case "rowunclose": // 取消行关闭
			hasPer = getUserPermission("01RJ=4CGSE07", org, appID, formID);
			break;
		}
		return hasPer;
	}

	public static boolean getUserPermission(final String permissionId, final DynamicObject org, final String appID,
			final String formID) {
		// The current user id comes from the request context as a string and must parse as a long,
		// and org must be non-null; OrgHelper returning 1 means granted, and any other value
		// counts as denied.
		final long userId = Long.parseLong(RequestContext.get().getUserId());
		final int checkPermission = OrgHelper.checkPermission(userId, (Long) org.getPkValue(), appID, formID,
				permissionId);
		return 1 == checkPermission;
	}

	/**
	 * 按照发生更新的字段刷新其他的字段信息
	 * 
	 * @param propName
	 * @return
	 */
	public static String[] getEntryRefreshFields(final String propName) {
		// Unknown field names return null, so callers must check the result before iterating.
		if ("unit".equals(propName)) {
			return BillTplHelper.CHANGEUNITUPDATEPROP;
		} else if ("qty".equals(propName)) {
			return BillTplHelper.CHANGEQTYUPDATEPROP;
		} else if ("priceandtax".equals(propName)) {
			return BillTplHelper.CHANGEPRICEANDTAXUPDATEPROP;
		} else if ("price".equals(propName)) {
			return BillTplHelper.CHANGEPRICEUPDATEPROP;
		} else if ("auxqty".equals(propName)) {
			return BillTplHelper.CHANGEAUXQTYUPDATEPROP;
		} else if ("discountrate".equals(propName) || "discounttype".equals(propName) || "taxrateid".equals(propName)
				|| "istax".equals(propName) || "exchangerate".equals(propName) || "discountamount".equals(propName)) {
			// Discount, tax and exchange-rate edits all share this one list.
			return BillTplHelper.CHANGEUPDATEPROP;
		} else if ("ispresent".equals(propName)) {
			return BillTplHelper.CHANGEISPRESENTUPDATEPROP;
		} else if ("quote".equals(propName)) {
			return BillTplHelper.QUOTEUPDATEPROP;
		} else if ("amount".equals(propName)) {
			return BillTplHelper.CHANGEAMOUNTUPDATEPROP;
		} else if ("amountandtax".equals(propName)) {
			return BillTplHelper.CHANGEAMOUNTANDTAXUPDATEPROP;
		}
		return null;
	}

	/**
	 * Prepares a bill built by conversion from another bill: it fills in missing currency settings
	 * and the exchange rate, recomputes every row without a model and returns the tax-inclusive
	 * total.
	 */
	public static BigDecimal processAmount4BotpConvert(final DynamicObject bill) {
		if (bill == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		DynamicObject currency = bill.getDynamicObject("currency");
		final DynamicObject customer = bill.getDynamicObject("customer");
		DynamicObject exRateTable = bill.getDynamicObject("exratetable");
		String exchangeType = bill.getString("exchangetype");
		final DynamicObject org = bill.getDynamicObject("org");
		final Date bizTime = bill.getDate("exratedate");

		// Without an org, a missing currency or rate table stays null, and the rate step below is
		// skipped.
		if (org != null) {
			final Long orgId = (Long) org.getPkValue();
			if (currency == null) { // 本位币为空时按组织补充
				currency = CurrencyHelper.getCurrency(orgId);
				bill.set("currency", currency);
			}
			if (exRateTable == null) {
				exRateTable = CurrencyHelper.getExRateTable(orgId);
				bill.set("exratetable", exRateTable);
			}
		}

		// Must follow the currency fill-in above, since currency is the fallback; customer must be
		// present whenever settlecurrency is empty.
		if (settleCurrency == null) { // 结算币为空时取客户结算币，否则取本位币
			final DynamicProperty prop = customer.getDynamicObjectType().getProperty("settlementcyid");
			if (prop != null) { // 客户存在结算币字段
				settleCurrency = customer.getDynamicObject("settlementcyid");
			}
			if (settleCurrency == null) {
				settleCurrency = currency;
			}
			bill.set("settlecurrency", settleCurrency);
		}

		// The exchange type and rate are filled only when both the currency and the rate table are
		// known; settleCurrency is expected to be set by then.
		if (currency != null && exRateTable != null) {
			BigDecimal exRate = null;
			// A blank exchange type is resolved from the rate map: quoteType null or true means
			// indirect quotation and false means direct, and the map's rate is reused below.
			if (StringUtils.isEmpty(exchangeType)) {
				final Map<String, Object> exRateMap = CurrencyHelper.getExchangeRateMap((Long) settleCurrency.getPkValue(),
						(Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime);
				exRate = (BigDecimal) exRateMap.get("exchangeRate");
				final Boolean quoteType = (Boolean) exRateMap.get("quoteType");
				if (quoteType == null || quoteType) {
					exchangeType = ExChangeTypeEnum.INDIRECTRATE.getValue();
				} else {
					exchangeType = ExChangeTypeEnum.DIRECTRATE.getValue();
				}
				bill.set("exchangetype", exchangeType);
			}
			// An existing non-blank rate is kept; otherwise the map's rate, or a lookup using the
			// bill's stored exchange type, is written back.
			if (BigDecimalUtil.isBlank(exChangeRate)) {
				if (exRate != null) {
					exChangeRate = exRate;
				} else {
					exChangeRate = CurrencyHelper.getExRate((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
							(Long) exRateTable.getPkValue(), bizTime, exchangeType);
				}
				bill.set("exchangerate", exChangeRate);
			}
		}

		// Recomputed straight on the bill, so the returned totalallamount reflects the rates
		// filled in above.
		calculateAmount4WholeBill(bill, null);

		return bill.getBigDecimal("totalallamount");
	}

	public static AmountInfo getAmount(final AmountInfo amountInfo) {
		// With the flag false, a fixed discount type is handled like a per-unit discount whose
		// value comes from discountrate.
		return getAmount(amountInfo, Boolean.FALSE);
	}

	/**
	 * 根据数量、单价、税率、折扣计算计价含税金额、计价无税金额、税额，
	 * 并按汇率计算本位币金额
	 *
	 * @param amountInfo        计算参数
	 * @param isCalDiscountRate 固定折扣额时是否反算折扣率
	 * @return 计算结果
	 */
	public static AmountInfo getAmount(final AmountInfo amountInfo, final Boolean isCalDiscountRate) {


		final String entityName = amountInfo.getEntityName();

		final boolean isTax = amountInfo.isTax();

		// 基本参数
		BigDecimal qty = amountInfo.getQty();// 计价数量
		BigDecimal price = amountInfo.getPrice();// 价格 -计价无税单价
		BigDecimal priceAndTax = amountInfo.getPriceAndTax();// 计价含税单价
		// Percent to fraction, e.g. 13 becomes 0.13; taxRate must be non-null, and dividing by 100
		// always terminates, so the unscaled divide cannot throw.
		BigDecimal taxRate = amountInfo.getTaxRate().divide(BigDecimalUtil.HUNDRED);// 计价税率
		String discountType = amountInfo.getDiscountType();// 直接定价使用的折扣类型
		BigDecimal discountRate = amountInfo.getDiscountRate();// 直接定价使用的折扣率
		// initAmountInfo sets the settlement precisions to 10 when the bill has no settlement
		// currency.
		int settleAmtPrecision = amountInfo.getSettleAmtPrecision();// 计价金额精度
		int settlePricePrecision = amountInfo.getSettlePricePrecision();// 单价精度

		int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();// 本位币精度

		BigDecimal exChangeRate = amountInfo.getExChangeRate();// 汇率
		String exchangeType = amountInfo.getExchangeType(); // 汇率类型

		// 出参
		BigDecimal amount = BigDecimal.ZERO;// 计价无税金额
		BigDecimal taxAmount = BigDecimal.ZERO;// 计价税额
		BigDecimal discountAmount = BigDecimal.ZERO;// 折扣额

		// 固定折扣额且需反算折扣率时，折扣率清零，取传入的折扣额
		if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
			discountRate = BigDecimal.ZERO;
			discountAmount = amountInfo.getDiscountAmount();
		}

		BigDecimal amountAndTax = BigDecimal.ZERO;// 计价含税金额

		// A zero or missing qty skips amounts entirely: only the prices are rounded and
		// cross-derived in the else branch, and all amounts stay zero.
		if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {

			if (isTax) {// 含税
				if (priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) != 0) {

					// e.g. priceandtax 113 at tax 0.13 gives price 100.00 at price precision 2.
					price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP.ordinal());// 含税单价时，计算无税单价

					if (StringUtils.isBlank(discountType) || discountType.equals(DiscountTypeEnum.NULL.getValue())) {// 无折扣
																													// 计算金额
						amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());

					} else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 按折扣率 计算金额

						if (discountRate == null || discountRate.compareTo(BigDecimal.ZERO) == 0) {
							amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());

						} else {
							// e.g. qty 10, priceandtax 113 and rate 10 give a discount of 113.00,
							// a gross of 1130.00 and amountandtax 1017.00.
							final BigDecimal dividedDiscountRate = discountRate.divide(BigDecimalUtil.HUNDRED);// 除以100

							discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(
									settleAmtPrecision, RoundingMode.HALF_UP.ordinal());

							amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());

							amountAndTax = amountAndTax.subtract(discountAmount);

						}

					} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
							|| (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {// 按单位折扣额
																													// 计算金额
						if (discountRate == null || discountRate.compareTo(BigDecimal.ZERO) == 0) {
							amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());

						} else {
							// discountrate holds a per-unit tax-inclusive discount here; e.g. qty
							// 10 × 5 = 50 taken off 1130.00 leaves 1080.00.
							discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());

							amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());
							amountAndTax = amountAndTax.subtract(discountAmount);
						}
					} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {// 固定折扣额
																												// 反算折扣率
						if (discountAmount != null && discountAmount.compareTo(BigDecimal.ZERO) != 0) {
							discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());
							// The per-unit discount is back-computed from the fixed amount; e.g.
							// 50 over qty 10 gives 5 at price precision.
							discountRate = discountAmount.divide(qty, settlePricePrecision, RoundingMode.HALF_UP.ordinal());
							amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());
							amountAndTax = amountAndTax.subtract(discountAmount);
						} else {
							amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());
						}
					}

					// Tax is split out of the discounted tax-inclusive amount: 1017 / 1.13 = 900
					// at 10 decimals, times 0.13 gives 117.00. Amount is the remainder, so amount
					// plus taxAmount equals amountAndTax.
					final BigDecimal taxAmountPrecision = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10,
							RoundingMode.HALF_UP.ordinal());
					taxAmount = taxAmountPrecision.multiply(taxRate).setScale(settleAmtPrecision,
							RoundingMode.HALF_UP.ordinal());

					amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

				} else {
					// A missing or zero tax-inclusive price zeroes both prices and leaves the
					// amounts at zero.
					priceAndTax = BigDecimal.ZERO;
					price = BigDecimal.ZERO;
				}

			} else {// 不含税
				if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
					// e.g. price 100 at 0.13 gives priceandtax 113.00 at price precision 2.
					priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(settlePricePrecision,
							RoundingMode.HALF_UP.ordinal());

					if (StringUtils.isBlank(discountType) || discountType.equals(DiscountTypeEnum.NULL.getValue())) {// 无折扣
																													// 计算无税金额
						amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());

					} else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {// 按折扣率 计算金额
						if (discountRate == null || discountRate.compareTo(BigDecimal.ZERO) == 0) {
							amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());

						} else {
							final BigDecimal dividedDiscountRate = discountRate.divide(BigDecimalUtil.HUNDRED);// 除以100
							// The discount is measured on the tax-inclusive price, while amount
							// applies the rate to the tax-exclusive price; e.g. qty 10, price 100,
							// priceandtax 113 and rate 10 give a discount of 113.00 and an amount
							// of 900.00.
							discountAmount = qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(
									settleAmtPrecision, RoundingMode.HALF_UP.ordinal());
							amount = qty.multiply(price).multiply(BigDecimal.ONE.subtract(dividedDiscountRate)).setScale(
									settleAmtPrecision, RoundingMode.HALF_UP.ordinal());

						}

					} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
							|| (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {// 按单位折扣额
																													// 计算金额
						if (discountRate == null || discountRate.compareTo(BigDecimal.ZERO) == 0) {
							amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());

						} else {
							// The per-unit discount is tax-exclusive here, and the stored discount
							// amount is grossed up with tax; e.g. qty 10 and a unit discount of 5
							// give a discount of 56.50 and an amount of 950.00.
							discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate)).setScale(
									settleAmtPrecision, RoundingMode.HALF_UP);
							amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP);
						}

					} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {// 固定折扣额
																												// 反算折扣率
						if (discountAmount != null && discountAmount.compareTo(BigDecimal.ZERO) != 0) {
							discountAmount = discountAmount.setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());
							// Back-computes a tax-exclusive per-unit discount: 50 / 10 = 5, then /
							// 1.13 = 4.42 at two decimals, so amount is 10 × (100 − 4.42) =
							// 955.80.
							discountRate = discountAmount.divide(qty, 10, RoundingMode.HALF_UP.ordinal())
									.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP.ordinal());
							amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision,
									RoundingMode.HALF_UP.ordinal());
						} else {
							amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());
						}
					}

					// The tax-exclusive path builds upward, tax on amount and then their sum; e.g.
					// 900.00 + 117.00 = 1017.00.
					taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());
					amountAndTax = amount.add(taxAmount);
					amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP.ordinal());
				} else {
					priceAndTax = BigDecimal.ZERO;
					price = BigDecimal.ZERO;
				}

			}
		} else {

			if (isTax) {// 含税
				if (priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
					// With zero quantity, the prices are still rounded and paired so the row shows
					// a consistent price and tax-inclusive price.
					priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP.ordinal());

					price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP.ordinal());

				} else {
					priceAndTax = BigDecimal.ZERO;
					price = BigDecimal.ZERO;
				}

			} else {// 不含税
				if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
					price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP.ordinal());

					priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(settlePricePrecision,
							RoundingMode.HALF_UP.ordinal());
				} else {
					priceAndTax = BigDecimal.ZERO;
					price = BigDecimal.ZERO;
				}

			}
		}

		// Results are stored on amountInfo before the plugin step; the plugin's value is later
		// compared against the getAmountAndTax stored here.
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);

		amountInfo.setAmount(amount);

		amountInfo.setDiscountRate(discountRate);
		amountInfo.setDiscountAmount(discountAmount);

		amountInfo.setTaxAmount(taxAmount);
		amountInfo.setAmountAndTax(amountAndTax);

		// 调用客户化插件：先取插件需要的字段，再由插件调整计价含税金额
		try {
			// Plugins are resolved for the customization scenario named by this key, and the same
			// proxy serves both passes below.
			PluginProxy<IAmountCalculateCasePlugin> pluginProxy = PluginProxy.create(null,
					IAmountCalculateCasePlugin.class,
					"SCMC_SM_BILL_CALCULTEAMOUNTANDTAX", null);
			// First pass: each plugin names the extra fields it needs, and their union is
			// collected.
			List<Set<String>> allFieldSet = pluginProxy.callReplace(f->f.beforeCalculte(entityName));
			Set<String> selectFields = new HashSet<>();
			if (allFieldSet != null && allFieldSet.size() > 0) {
				for (Set<String> fieldSet : allFieldSet) {
					selectFields.addAll(fieldSet);
				}
			}
			// 获取单据
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

			// Fields already in the map keep their computed values. The rest are looked up in
			// entity metadata and read from the entry row when their parent is billentry, or from
			// the header (the row's parent) when their parent is the entity itself; fields of
			// other entries are not added.
			Map<String, Object> amountMap = amountInfo.convertMap();
			if (selectFields.size() > 0) {
				selectFields.forEach(f -> {
					if (!amountMap.containsKey(f)) {
						// 判断该字段是否为字段或者单据体字段
						if (entityType.getAllFields().containsKey(f)
								&& entityType.getAllFields().get(f).getParent() != null) {
							// 从单据头或者单据体中拿值
							if ("billentry".equals(entityType.getAllFields().get(f).getParent().getName())) {
								amountMap.put(f, amountInfo.getEntryInfo().get(f));
							} else if (entityName.equals(entityType.getAllFields().get(f).getParent().getName())) {
								amountMap.put(f, ((DynamicObject) amountInfo.getEntryInfo().getParent()).get(f));
							}
						}
					}
				});
			}
			PluginCall<IAmountCalculateCasePlugin, BigDecimal> pci = new PluginCallImpl<IAmountCalculateCasePlugin, BigDecimal>(amountAndTax, entityName, amountMap);

			// Second pass: each plugin returns an adjusted tax-inclusive amount, and only the last
			// plugin's value is used.
			List<BigDecimal> amountSet = pluginProxy.callReplace(pci);
			if (null != amountSet && amountSet.size() > 0) {
				amountAndTax = amountSet.get(amountSet.size() - 1);
			}

			// 如果客户化调整了 计价含税总金额 需要重新反算另外的金额
			if (amountAndTax.compareTo(amountInfo.getAmountAndTax()) != 0) {
				final BigDecimal taxAmountPrecision = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10,
						RoundingMode.HALF_UP.ordinal());
				taxAmount = taxAmountPrecision.multiply(taxRate).setScale(settleAmtPrecision,
						RoundingMode.HALF_UP.ordinal());
				amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
				amountInfo.setAmount(amount);
				amountInfo.setTaxAmount(taxAmount);
				amountInfo.setAmountAndTax(amountAndTax);
			}

		} catch (Exception e) {
			// Any failure in the plugin step, including the metadata lookups, is logged and
			// rethrown as a business exception whose message names the scenario and appends the
			// cause's message.
			String msg = ResManager.loadKDString("客户化场景[%1$s]插件执行异常，请检查客户化插件。", "BillTplHelper_0", "scmc-sm-business",
					new Object[0]);
			msg = String.format(msg, "SCMC_SM_BILL_CALCULTEAMOUNTANDTAX");
			String msgTotal = new StringBuilder(msg).append(e.getMessage()).toString();
			LOG.info(msgTotal);
			throw new KDBizException(msgTotal);
		}

		// Local-currency amounts are computed only with a non-zero rate and at least one non-zero
		// settlement amount; otherwise the cur fields of amountInfo are left as they were.
		if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0
				&& !(amountAndTax.compareTo(BigDecimal.ZERO) == 0 && taxAmount.compareTo(BigDecimal.ZERO) == 0
						&& amount.compareTo(BigDecimal.ZERO) == 0)) {

			BigDecimal curAmount = BigDecimal.ZERO;
			BigDecimal curTaxAmount = BigDecimal.ZERO;
			BigDecimal curAmountAndTax = BigDecimal.ZERO;

			// Tax is converted on its own and the other local amount is derived by difference or
			// sum, so curamount plus curtaxamount equals curamountandtax; isTax decides which side
			// is converted directly.
			curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyAmtPrecision,
					exchangeType);

			if (isTax) {
				curAmountAndTax = AmountCalcHelper.getCurAmountByRate(amountAndTax, exChangeRate,
						currencyAmtPrecision, exchangeType);
				curAmount = curAmountAndTax.subtract(curTaxAmount);
			} else {
				curAmount = AmountCalcHelper.getCurAmountByRate(amount, exChangeRate, currencyAmtPrecision,
						exchangeType);
				curAmountAndTax = curAmount.add(curTaxAmount);
			}

			amountInfo.setCurAmount(curAmount);
			amountInfo.setCurTaxAmount(curTaxAmount);
			amountInfo.setCurAmountAndTax(curAmountAndTax);

		}

		return amountInfo;
	}


	/**
	 * 初始化计算参数
	 * 
	 * @param bill
	 * @param rowIndex
	 * @return AmountInfo
	 */
	private static AmountInfo initAmountInfo(DynamicObject bill, int rowIndex) {

		// 获取订单分录行
		final DynamicObjectCollection collsInit = bill.getDynamicObjectCollection("billentry");
		// rowIndex must be valid for the collection.
		final DynamicObject entryInfoInit = collsInit.get(rowIndex);

		final boolean isTax = bill.getBoolean("istax");

		final DynamicObject currency = bill.getDynamicObject("currency");// 本位币
		// Without a currency, amounts and prices are rounded to 10 decimals.
		int currencyAmtPrecision = (currency == null ? 10 : currency.getInt("amtprecision"));// 无币别时默认精度10
		final DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");// 结算币
		int settleAmtPrecision = (settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision"));// 无币别时默认精度10
		int settlePricePrecision = (settleCurrency == null ? 10 : settleCurrency.getInt("priceprecision"));// 无币别时默认精度10
		// The exchange rate and type come from the header and are the same for every row of the
		// bill.
		final BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");// 汇率

		// 基本参数
		BigDecimal qty = entryInfoInit.getBigDecimal("qty");// 计价数量
		BigDecimal price = entryInfoInit.getBigDecimal("price");// 价格 -计价无税单价
		BigDecimal priceAndTax = entryInfoInit.getBigDecimal("priceandtax");// 计价含税单价
		BigDecimal taxRate = entryInfoInit.getBigDecimal("taxrate");// 计价税率

		final String discountType = entryInfoInit.getString("discounttype");// 直接定价使用的折扣类型
		BigDecimal discountRate = entryInfoInit.getBigDecimal("discountrate");// 直接定价使用的折扣率

		BigDecimal discountAmount = entryInfoInit.getBigDecimal("discountamount");// 折扣额

		String exchangeType = bill.getString("exchangetype"); // 汇率类型

		// 设置进传参对象中
		AmountInfo info = new AmountInfo(bill.getDataEntityType().getName(), entryInfoInit);

		info.setTax(isTax);
		info.setQty(qty);
		info.setPrice(price);
		info.setPriceAndTax(priceAndTax);
		info.setTaxRate(taxRate);
		info.setDiscountType(discountType);
		info.setDiscountRate(discountRate);
		info.setDiscountAmount(discountAmount);
		info.setExChangeRate(exChangeRate);
		info.setSettleAmtPrecision(settleAmtPrecision);
		info.setSettlePricePrecision(settlePricePrecision);
		info.setCurrencyAmtPrecision(currencyAmtPrecision);
		info.setExchangeType(exchangeType);

		return info;
	}

	/**
	 * 调用客户化插件的实现类
	 * 
	 *
	 * @param <P>
	 * @param <R>
	 */
	private static class PluginCallImpl<P, R> implements PluginCall<P, R> {
		/**
		 * Inputs captured once and passed unchanged to each plugin's calculteAmountAndTax.
		 */
		BigDecimal amountAndTax;
		String entityName;
		Map<String,Object> amountMap;
		public PluginCallImpl(BigDecimal amountAndTax, String entityName,
				Map<String,Object> amountMap) {
			this.amountAndTax = amountAndTax;
			this.entityName = entityName;
			this.amountMap = amountMap;
		}

		@Override
		public R call(P p) {
			// Objects that are not IAmountCalculateCasePlugin yield null instead of a result.
			if (p instanceof IAmountCalculateCasePlugin) {
				return (R) ((IAmountCalculateCasePlugin) p).calculteAmountAndTax(amountAndTax, entityName, amountMap);
			}
			return null;
		}
	}
	
}
