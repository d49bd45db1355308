// Stand-in for the host platform: entity metadata, read from src/main/resources/metadata/<entity>.json.
// An entity without a file gets an empty type of its name.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::build);
    }

    /** The operation's metadata (its "name" maps a language to the text), or null. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        JSONObject operations = file(entityName).getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operationKey);
    }

    static JSONObject file(String name) {
        return FILES.computeIfAbsent(name, n -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + n + ".json")) {
                return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static MainEntityType build(String name) {
        JSONObject json = file(name);
        if (json.isEmpty()) {
            return new MainEntityType(name, "");
        }
        // Every entity with a metadata file becomes a bill type here, where the platform gives
        // base data its own entity type.
        MainEntityType type = new BillEntityType(name, json.getString("inheritPath") == null ? "" : json.getString("inheritPath"));
        declare(type, json);
        return type;
    }

    private static void declare(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                JSONObject def = fields.getJSONObject(field);
                String kind = def.getString("kind");
                String alias = def.getString("alias");
                // Only the kinds amount and price get their own property classes; every other
                // field, whatever its type on the platform, becomes a plain property.
                type.registerProperty("amount".equals(kind) ? new AmountProp(field, alias)
                        : "price".equals(kind) ? new PriceProp(field, alias) : new DynamicProperty(field, alias));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject def = entries.getJSONObject(entry);
                DynamicObjectType itemType = def.containsKey("link") ? new LinkEntryType(entry, type, def.getString("link"))
                        : new DynamicObjectType(entry, type);
                declare(itemType, def);
                type.registerProperty(new DynamicCollectionProperty(entry, itemType));
            }
        }
    }
}
