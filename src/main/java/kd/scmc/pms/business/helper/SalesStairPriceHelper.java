/*
 * Validates the stair price rows of a price entry and, on success, rewrites them in ascending
 * quantity order. getCheckStairPrice copies each row into a SalStairEntry while
 * checkSalStairPrices applies per-row price and quantity rules. It then sorts the copies by start
 * quantity and has checkSortedSalStairs check that the bands start at zero and chain without gaps.
 * The values are written back by position only if both checks pass. The int result is 0 on
 * success, -1 for fewer than two rows, or one of the error codes, which getDetailMsg maps to a
 * localized message.
 */
package kd.scmc.pms.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 阶梯价格相关校验
 */

public class SalesStairPriceHelper {

    /**
     * Codes 100 to 400 come from per-row checks and 500 to 700 from the sorted-chain checks;
     * getDetailMsg maps each to its message.
     */
    private static final int ERRORCODE_1 = 100;
    private static final int ERRORCODE_2 = 200;
    private static final int ERRORCODE_3 = 300;
    private static final int ERRORCODE_4 = 400;
    private static final int ERRORCODE_5 = 500;
    private static final int ERRORCODE_6 = 600;
    private static final int ERRORCODE_7 = 700;


    /**
     * getCheckStairPrice:校验阶梯价格分录，校验通过后按阶梯数量(自)从小到大回写分录.
     *
     * @param minPrice       最低限价
     * @param maxPrice       最高限价
     * @param salStairPrices 阶梯价格分录
     * @return int 0:校验通过 -1:阶梯价格分录少于2行 其他:错误码，对应提示见getDetailMsg
     */
    public static int getCheckStairPrice(BigDecimal minPrice, BigDecimal maxPrice, DynamicObjectCollection salStairPrices) {
        // A null collection or one with fewer than two rows returns -1 without any checks.
        if (salStairPrices != null && salStairPrices.size() > 1) {
            List<SalStairEntry> list = new ArrayList<>(8);
            int errorCode = checkSalStairPrices(list, salStairPrices, minPrice, maxPrice);
            if (errorCode == 0) {
                // Sorting by start requires every row to have a start quantity, since
                // Comparator.comparing does not accept nulls.
                list = list.stream().sorted(Comparator.comparing(SalStairEntry::getStairqtystart)).collect(Collectors.toList());
                errorCode = checkSortedSalStairs(list);
            }
            if (errorCode == 0) {
                // Row i receives the i-th smallest band, e.g. rows (10-20, price 5) and (0-10,
                // price 8) become (0-10, 8) and (10-20, 5); only start, end and price are
                // rewritten.
                for (int i = 0; i < salStairPrices.size(); i++) {
                    salStairPrices.get(i).set("stairqtystart", list.get(i).getStairqtystart());
                    salStairPrices.get(i).set("stairqtyend", list.get(i).getStairqtyend());
                    salStairPrices.get(i).set("stairprice", list.get(i).getStairprice());
                }
            }
            return errorCode;
        } else {
            return -1;
        }
    }

    //阶梯报价行内检查
    private static int checkSalStairPrices(List<SalStairEntry> list, DynamicObjectCollection salStairPrices, BigDecimal minPrice, BigDecimal maxPrice) {
        // seq records each row's 1-based input position before sorting.
        int seq = 1;
        for (DynamicObject salStairPrice : salStairPrices) {
            SalStairEntry salStairEntry = new SalStairEntry();
            salStairEntry.setSeq(seq);
            BigDecimal stairPrice = salStairPrice.getBigDecimal("stairprice");
            // 阶梯价格必须大于0
            if (stairPrice == null || stairPrice.compareTo(BigDecimal.ZERO) <= 0) {
                return ERRORCODE_1;
            }
            // 最低限价不为0时，阶梯价格不能小于最低限价
            if (minPrice.compareTo(BigDecimal.ZERO) != 0 && stairPrice.compareTo(minPrice) < 0) {
                return ERRORCODE_2;
            }

            // 最高限价不为0时，阶梯价格不能大于最高限价
            if (maxPrice.compareTo(BigDecimal.ZERO) != 0 && stairPrice.compareTo(maxPrice) > 0) {
                return ERRORCODE_3;
            }
            BigDecimal stairQtyStart = salStairPrice.getBigDecimal("stairqtystart");
            BigDecimal stairQtyEnd = salStairPrice.getBigDecimal("stairqtyend");
            //阶梯数量(至)大于零且不大于阶梯数量(自)
            if (stairQtyEnd.compareTo(BigDecimal.ZERO) > 0 && stairQtyStart.compareTo(stairQtyEnd) >= 0) {
                return ERRORCODE_4;
            }
            //阶梯校验
            salStairEntry.setStairqtystart(stairQtyStart);
            salStairEntry.setStairqtyend(stairQtyEnd);
            salStairEntry.setStairprice(stairPrice);
            list.add(salStairEntry);
            seq++;
        }
        return 0;
    }

    private static int checkSortedSalStairs(List<SalStairEntry> list) {
        // The loop stops before the last row, so only the last band may have an end of zero.
        for (int i = 0; i < list.size() - 1; i++) {
            // The first-row check is repeated on each pass but gives 500 on the first pass if the
            // smallest start is not zero.
            SalStairEntry stairFirst = list.get(0);
            SalStairEntry stairRow = list.get(i);
            SalStairEntry stairNextRow = list.get(i + 1);
            //判断第一行的阶梯数量（自）是否等于0
            if (stairFirst.getStairqtystart().compareTo(BigDecimal.ZERO) != 0) {
                return ERRORCODE_5;
            }
            //判断最后一行之外各行的阶梯数量（至）是否为0
            if (stairRow.getStairqtyend().compareTo(BigDecimal.ZERO) == 0) {
                return ERRORCODE_6;
            }
            //判断下一行阶梯数量(自)是否不等于本行阶梯数量(至)
            //本行的阶梯数量(至)
            BigDecimal stairRowStairqtyend = stairRow.getStairqtyend();
            //下一行的阶梯数量(自)
            BigDecimal stairNextRowStairqtystart = stairNextRow.getStairqtystart();
            // Bands must touch exactly; e.g. 0-10 followed by 12-20 yields 700.
            if (stairRowStairqtyend.compareTo(stairNextRowStairqtystart) != 0) {
                return ERRORCODE_7;
            }
        }
        return 0;
    }

    /**
     * Codes without a case, including 0, return an empty string.
     */
    public static String getDetailMsg(int errorCode) {
        String msgDetail = "";
        switch (errorCode) {
            case ERRORCODE_5:
                msgDetail = ResManager.loadKDString("阶梯价格起始行阶梯数量(从)必须为0。", "SalesPriceSubmitValidator_17", "scmc-sm-opplugin");
                break;
            case ERRORCODE_6:
                msgDetail = ResManager.loadKDString("阶梯价格截止行之外的行，必须录入“阶梯数量(至)”。", "SalesPriceSubmitValidator_18", "scmc-sm-opplugin");
                break;
            case ERRORCODE_7:
                msgDetail = ResManager.loadKDString("阶梯价格行的阶梯数量(从)必须等于上一行的阶梯数量(至)。", "SalesPriceSubmitValidator_19", "scmc-sm-opplugin");
                break;
            case ERRORCODE_1:
                msgDetail = ResManager.loadKDString("阶梯价格必须大于0。", "SalesPriceSubmitValidator_13", "scmc-sm-opplugin");
                break;
            case ERRORCODE_2:
                msgDetail = ResManager.loadKDString("阶梯价格不能小于最低限价。", "SalesPriceSubmitValidator_14", "scmc-sm-opplugin");
                break;
            case ERRORCODE_3:
                msgDetail = ResManager.loadKDString("阶梯价格不能大于最高限价。", "SalesPriceSubmitValidator_15", "scmc-sm-opplugin");
                break;
            case ERRORCODE_4:
                msgDetail = ResManager.loadKDString("阶梯价格同一行阶梯数量(从)必须小于阶梯数量(至)。", "SalesPriceSubmitValidator_16", "scmc-sm-opplugin");
                break;
            case -1:
                msgDetail = ResManager.loadKDString("阶梯价格分录需要至少有2行数据。", "SalesPriceSubmitValidator_20", "scmc-sm-opplugin");
                break;
            default:
                break;
        }
        return msgDetail;
    }
}
