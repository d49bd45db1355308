// Stand-in for the host platform: the type of a link entry, whose rows name the source bill a row
// was drawn from.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LinkEntryType extends DynamicObjectType {

    private final String sBillIdField;

    public LinkEntryType(String name, IDataEntityType parent, String sBillIdField) {
        super(name, parent);
        this.sBillIdField = sBillIdField;
    }

    /** The property that holds the source bill id. */
    public DynamicProperty getSBillIdProp() {
        return getProperty(sBillIdField);
    }
}
