// Stand-in for the host platform: an amount field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    public AmountProp(String name, String displayName) {
        super(name, displayName);
    }
}
