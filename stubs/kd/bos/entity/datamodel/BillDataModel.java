// Stand-in for the host platform: one plain data model over a bill record, row values from its
// billentry and head values from the bill. It has no change handlers, so beginInit and endInit
// only mark whether writes are inside an init block.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDataModel implements IDataModel {

    private final DynamicObject bill;
    private boolean init;

    public BillDataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return bill.getDynamicObjectCollection("billentry").get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        bill.getDynamicObjectCollection("billentry").get(rowIndex).set(name, value);
    }

    @Override
    public void setValue(String name, Object value) {
        bill.set(name, value);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    /** Whether writes are inside a beginInit/endInit block (tests check the block is closed). */
    public boolean isInit() {
        return init;
    }
}
