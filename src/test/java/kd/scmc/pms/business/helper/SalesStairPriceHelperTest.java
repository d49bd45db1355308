/*
 * Checks SalesStairPriceHelper.getCheckStairPrice, which validates a price list's stair rows
 * against a minimum and a maximum price and returns 0 or an error code. It also checks
 * getDetailMsg, which gives the message for each code. The rows are built from flat triples of
 * start, end and price.
 */
package kd.scmc.pms.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.example.SalOrderExample;

class SalesStairPriceHelperTest {

    @BeforeEach
    void setUp() {
        SalOrderExample.seed();
    }

    /** Stair rows from start, end, price triples. */
    private static DynamicObjectCollection rows(int... v) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("sm_salepricelist")
                .getDynamicObjectCollection("salstairprice");
        // Steps by three, so each start, end and price triple becomes one row and v must hold a
        // multiple of three values.
        for (int i = 0; i < v.length; i += 3) {
            DynamicObject row = rows.addNew();
            row.set("stairqtystart", BigDecimal.valueOf(v[i]));
            row.set("stairqtyend", BigDecimal.valueOf(v[i + 1]));
            row.set("stairprice", BigDecimal.valueOf(v[i + 2]));
        }
        return rows;
    }

    /** Code for the rows with minimum price 5 and maximum 20. */
    private static int check(int... v) {
        return SalesStairPriceHelper.getCheckStairPrice(BigDecimal.valueOf(5), BigDecimal.valueOf(20), rows(v));
    }

    @Test
    void passesAndWritesRowsBackSorted() {
        // The rows come in out of order, and with minimum and maximum both 0 the prices 8 to 10
        // pass; the collection is expected back ordered by start, the row with end 0 placed last.
        DynamicObjectCollection rows = rows(50, 0, 8, 0, 10, 10, 10, 50, 9);
        assertEquals(0, SalesStairPriceHelper.getCheckStairPrice(BigDecimal.ZERO, BigDecimal.ZERO, rows));
        int[][] want = { { 0, 10, 10 }, { 10, 50, 9 }, { 50, 0, 8 } };
        for (int i = 0; i < 3; i++) {
            assertEquals(want[i][0], rows.get(i).getBigDecimal("stairqtystart").intValue());
            assertEquals(want[i][1], rows.get(i).getBigDecimal("stairqtyend").intValue());
            assertEquals(want[i][2], rows.get(i).getBigDecimal("stairprice").intValue());
        }
    }

    @Test
    void givesEachErrorCodeAndMessage() {
        // Codes by input: a single row gives -1. A price of 0 gives 100, a price of 4 below the
        // minimum 5 gives 200, and 21 above the maximum 20 gives 300. A row ending at its own
        // start gives 400, a first start of 1 instead of 0 gives 500, and an end of 0 before the
        // last row gives 600. A gap from 10 to 12 or an overlap from 10 back to 8 gives 700.
        assertEquals(-1, check(0, 10, 10));
        assertEquals(100, check(0, 10, 0, 10, 0, 9));
        assertEquals(200, check(0, 10, 4, 10, 0, 9));
        assertEquals(300, check(0, 10, 21, 10, 0, 9));
        assertEquals(400, check(0, 10, 10, 10, 10, 9));
        assertEquals(500, check(1, 10, 10, 10, 0, 9));
        assertEquals(600, check(0, 0, 10, 10, 0, 9));
        assertEquals(700, check(0, 10, 10, 12, 0, 9));
        assertEquals(700, check(0, 10, 10, 8, 0, 9));
        Set<String> msgs = new HashSet<>();
        // Every error code needs a non-empty message of its own, which the set size of 8 proves,
        // while 0 and an unknown code give an empty string.
        for (int code : new int[] { -1, 100, 200, 300, 400, 500, 600, 700 }) {
            assertFalse(SalesStairPriceHelper.getDetailMsg(code).isEmpty());
            msgs.add(SalesStairPriceHelper.getDetailMsg(code));
        }
        assertEquals(8, msgs.size());
        assertEquals("", SalesStairPriceHelper.getDetailMsg(0));
        assertEquals("", SalesStairPriceHelper.getDetailMsg(999));
    }
}
