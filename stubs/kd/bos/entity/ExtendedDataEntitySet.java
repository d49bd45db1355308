// Stand-in for the host platform: the records and all their entry rows, found by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new HashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (DynamicObject dataEntity : dataEntities) {
            add(dataEntity, type.getName());
        }
    }

    private void add(DynamicObject dataEntity, String key) {
        byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(dataEntity));
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                    add(row, property.getName());
                }
            }
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
