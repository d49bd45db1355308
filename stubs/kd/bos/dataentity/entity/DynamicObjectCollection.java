// Stand-in for the host platform: the rows of an entry; a row added to an entry of a record gets
// that record as its parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry", null));
    }

    DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    DynamicObjectType getItemType() {
        return itemType;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    /** Adds an empty row of the entry's type (callers building rows use it). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
    }
}
