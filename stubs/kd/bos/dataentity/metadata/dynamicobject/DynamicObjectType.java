// Stand-in for the host platform: the type of a record or an entry row. Properties come from the
// metadata files, and a property no metadata declares is declared when a record first sets it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final IDataEntityType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, IDataEntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** The property of that name, or null when none is declared. */
    public synchronized DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public synchronized List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** Declares a property, keeping one already declared under that name. */
    public synchronized DynamicProperty registerProperty(DynamicProperty property) {
        DynamicProperty old = properties.putIfAbsent(property.getName(), property);
        if (old != null) {
            return old;
        }
        property.setParent(this);
        return property;
    }
}
