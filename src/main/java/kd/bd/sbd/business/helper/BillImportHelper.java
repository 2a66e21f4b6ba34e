/*
 * Converts base-data values that arrive through import or the API into one shape, `{property:
 * value, importprop: property}`. It then looks up base data by that shape using a cache the caller
 * owns, and splits lists into fixed-size chunks. format4ImportAndApi feeds getBaseDataFromCache.
 * The property it chooses sets both the query filter and the cache key, so a value repeated across
 * import rows is loaded only once per cache.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 引入辅助类
 */
public class BillImportHelper {

    /**
     * Key under which format4ImportAndApi records which property holds the value;
     * getBaseDataFromCache reads it back to build its filter and cache key.
     */
    private static final String IMPORT_PROP = "importprop";

    /**
     * 基础资料值可按编码、名称或内码引入，依次取第一个有值的属性
     */
    private static final String[] IMPORT_PROPS = {"number", "name", "id"};

    /**
     * 用户在该视图类型下有权限的组织
     */
    public static List<Long> getHasPermissionOrg(String appId, String entityNumber, String viewType, Long userId) {
        // The permission service takes the same arguments in a different order: userId, viewType,
        // appId, entityNumber.
        return PermissionServiceHelper.getAllPermOrgs(userId, viewType, appId, entityNumber);
    }

    /**
     * 把引入或API传入的基础资料值转成 {属性: 值, importprop: 属性}；已转换过的原样返回
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> format4ImportAndApi(Object value) {
        if (value == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(2);
        if (!(value instanceof Map)) {
            // A bare Number is read as an internal id and anything else as a number code, so
            // "M001" becomes {number: M001, importprop: number}.
            String prop = value instanceof Number ? "id" : "number";
            result.put(prop, value);
            result.put(IMPORT_PROP, prop);
            return result;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        // A map that already carries importprop is returned as the same object, so converting
        // twice gives the same result.
        if (map.containsKey(IMPORT_PROP)) {
            return map;
        }
        // The order of IMPORT_PROPS sets priority: {name: Bolt, id: 5} becomes {name: Bolt,
        // importprop: name}, and number wins over both when it is present.
        for (String prop : IMPORT_PROPS) {
            if (map.get(prop) != null) {
                result.put(prop, map.get(prop));
                result.put(IMPORT_PROP, prop);
                return result;
            }
        }
        // A map with none of the three properties set gives null, just as a null value does;
        // getBaseDataFromCache then returns null without querying.
        return null;
    }

    /**
     * 按引入属性取基础资料，结果（含取不到的）缓存在 cache 中
     */
    public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String key, String entityNumber,
            String selectProperties, QFilter filter, Map<String, Object> cache) {
        Map<String, Object> propMap = format4ImportAndApi(sourceData.get(key));
        if (propMap == null) {
            return null;
        }
        String prop = (String) propMap.get(IMPORT_PROP);
        // The entity number keeps entities that share one cache apart, for example
        // "bd_material.number=M001". The extra filter and the select list are not part of the key,
        // so a hit returns whatever was first loaded for that entity, property and value.
        String cacheKey = entityNumber + "." + prop + "=" + propMap.get(prop);
        // containsKey rather than a null check, so a lookup that found nothing is cached as null
        // and not queried again.
        if (!cache.containsKey(cacheKey)) {
            QFilter qFilter = new QFilter(prop, "=", propMap.get(prop));
            if (filter != null) {
                qFilter = qFilter.and(filter);
            }
            // With no select list, only the lookup property itself is loaded.
            String selects = selectProperties == null ? prop : selectProperties;
            cache.put(cacheKey, BusinessDataServiceHelper.loadSingle(entityNumber, selects, qFilter.toArray()));
        }
        return (DynamicObject) cache.get(cacheKey);
    }

    /**
     * 按 size 切分列表
     */
    public static List<List<Object>> partition(List<?> list, int size) {
        List<List<Object>> partitions = new ArrayList<>();
        // The step equals size and must be at least 1 for the loop to advance. The last chunk may
        // be shorter: 5 items with size 2 give [0,1], [2,3], [4]. An empty list gives no chunks,
        // and each chunk is copied into its own ArrayList.
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return partitions;
    }
}
