/*
 * Seeds base data for a sales org, completes a two-row sales order with SalOrderBillHelper and
 * prints its currency, exchange rate, row quantities and amounts. seed clears the MemoryStore and
 * signs in user 100 before saving records, so each call starts from the same data. The tests call
 * seed and reuse save and addRow to build their own bills. main calls seed first so the order's
 * org, customer and material refer to saved records.
 */
package kd.scmc.sm.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.helper.SalOrderBillHelper;

/**
 * The example: does the host's part (signs a user in and seeds the stand-in store), then completes
 * one sales order of two rows and prints its amounts. Run with
 * {@code mvn -B -q test-compile exec:java}. The tests reuse its seed data.
 */
public class SalOrderExample {

    /** The seeded base data. */
    public static class Seed {
        /**
         * Amount precision 2, price precision 4.
         */
        public DynamicObject currency;
        public DynamicObject exRateTable;
        /**
         * The sales org, with the two records above as its base currency and exchange-rate table.
         */
        public DynamicObject org;
        public DynamicObject piece;
        /**
         * The sales unit; the conversion record saved in seed makes 1 BOX = 12 PCS.
         */
        public DynamicObject box;
        public DynamicObject taxRate;
        public DynamicObject material;
        /**
         * Sales info of the material with BOX as sales unit; orders put this record in a row's
         * material field.
         */
        public DynamicObject materialSalInfo;
        public DynamicObject customer;
    }

    /** Empties the store, signs user 100 in and seeds one org with its base data. */
    public static Seed seed() {
        // Cleared first so records from an earlier seed don't linger and counts such as
        // reservation releases start at zero.
        MemoryStore.clear();
        RequestContext.get().setUserId("100");
        Seed seed = new Seed();
        seed.currency = save("bd_currency", "number", "CNY", "name", "CNY", "amtprecision", 2, "priceprecision", 4);
        seed.exRateTable = save("bd_exratetable", "number", "ERT01", "name", "Base rates");
        seed.org = save("bos_org", "number", "ORG01", "name", "Sales company", "basecurrency", seed.currency,
                "exratetable", seed.exRateTable);
        // PCS has precision 0 and BOX precision 2, which is why the change log shows quantities as
        // 12 and 12.35.
        seed.piece = save("bd_measureunits", "number", "PCS", "name", "Piece", "precision", 0, "precisionaccount", "1");
        seed.box = save("bd_measureunits", "number", "BOX", "name", "Box", "precision", 2, "precisionaccount", "1");
        seed.taxRate = save("bd_taxrate", "number", "V13", "name", "VAT 13%", "taxrate", new BigDecimal("13"));
        seed.material = save("bd_material", "number", "M01", "name", "Screw", "baseunit", seed.piece,
                "taxrate", seed.taxRate, "isuseauxpty", Boolean.FALSE);
        // Numerator 12 over denominator 1: 10 BOX converts to 120 PCS.
        save("bd_measureunitconv", "material", seed.material, "srcunit", seed.box, "desunit", seed.piece,
                "numerator", 12, "denominator", 1);
        seed.materialSalInfo = save("bd_materialsalinfo", "masterid", seed.material, "salesunit", seed.box);
        seed.customer = save("bd_customer", "number", "C01", "name", "Customer A", "taxrate", seed.taxRate);
        // The sales order bill type marked as default.
        save("bos_billtype", "number", "SO01", "billformid", "sm_salorder", "isdefault", Boolean.TRUE);
        return seed;
    }

    /** Saves a record of the entity with the given field names and values; gives it back with its id. */
    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in name, value pairs; an odd count makes namesAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // Saved before returning, so the record carries its id and other records can refer to it.
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }

    /** Adds a row of the material and quantity at a tax-inclusive price to the order. */
    public static DynamicObject addRow(DynamicObject order, DynamicObject material, String qty, String priceAndTax) {
        // Only material, qty and priceandtax are set; units, base quantity and amounts are left
        // for completeBillInfo.
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("qty", new BigDecimal(qty));
        row.set("priceandtax", new BigDecimal(priceAndTax));
        return row;
    }

    public static void main(String[] args) {
        Seed seed = seed();
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", "SO-0001");
        order.set("org", seed.org);
        order.set("customer", seed.customer);
        // Prices are tax-inclusive, so a row's amountandtax is qty × priceandtax, e.g. 10 × 11.30
        // = 113.00 and 3 × 22.60 = 67.80.
        order.set("istax", Boolean.TRUE);
        addRow(order, seed.materialSalInfo, "10", "11.30");
        addRow(order, seed.materialSalInfo, "3", "22.60");

        // Completion fills the currency, exchange rate, units, quantities and amounts read by the
        // printing below.
        List<DynamicObject> completed = SalOrderBillHelper.completeBillInfo(Collections.singletonList(order));

        for (DynamicObject bill : completed) {
            System.out.println("Sales order " + bill.getString("billno") + ", currency "
                    + bill.getDynamicObject("currency").getString("number") + ", exchange rate " + bill.getBigDecimal("exchangerate"));
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                System.out.println("  row: qty " + row.getBigDecimal("qty") + " " + row.getDynamicObject("unit").getString("number")
                        + ", baseqty " + row.getBigDecimal("baseqty") + " " + row.getDynamicObject("baseunit").getString("number")
                        + ", price " + row.getBigDecimal("price") + ", priceandtax " + row.getBigDecimal("priceandtax")
                        + ", amount " + row.getBigDecimal("amount") + ", taxamount " + row.getBigDecimal("taxamount")
                        + ", amountandtax " + row.getBigDecimal("amountandtax"));
            }
            System.out.println("  totals: amount " + bill.getBigDecimal("totalamount") + ", taxamount "
                    + bill.getBigDecimal("totaltaxamount") + ", amountandtax " + bill.getBigDecimal("totalallamount"));
        }
    }
}
