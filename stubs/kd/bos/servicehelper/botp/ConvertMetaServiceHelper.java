// Stand-in for the host platform: a bill's link set, made of the link entries its metadata declares.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;

public class ConvertMetaServiceHelper {

    /** The link set of the bill, or null when it declares no link entry. */
    public static LinkSetElement loadLinkSet(String formId) {
        List<LinkSetItemElement> items = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(formId), items);
        return items.isEmpty() ? null : new LinkSetElement(items);
    }

    private static void collect(DynamicObjectType type, List<LinkSetItemElement> items) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType instanceof LinkEntryType) {
                    items.add(new LinkSetItemElement(itemType.getName()));
                }
                collect(itemType, items);
            }
        }
    }
}
