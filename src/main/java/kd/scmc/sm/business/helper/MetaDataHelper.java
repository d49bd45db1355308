package kd.scmc.sm.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * Display names (aliases) of fields, read from the entity's metadata.
 */
public class MetaDataHelper {

    /**
     * The alias of a head field, or the field name when the metadata gives none.
     */
    public static String getPropertyAlias(IDataEntityType type, String field) {
        return getAlias(((DynamicObjectType) type).getProperty(field), field);
    }

    /**
     * The alias of a field of an entry (at any depth, e.g. orderdeliverentry inside billentry), or
     * the field name when the metadata gives none or the field is not in that entry.
     */
    public static String getEntryPropertyAlias(IDataEntityType type, String entry, String field) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(type.getName()).getAllFields().get(field);
        if (property == null || property.getParent() == null || !entry.equals(property.getParent().getName())) {
            return field;
        }
        return getAlias((DynamicProperty) property, field);
    }

    private static String getAlias(DynamicProperty property, String field) {
        if (property == null || StringUtils.isEmpty(property.getDisplayName())) {
            return field;
        }
        return property.getDisplayName();
    }
}
