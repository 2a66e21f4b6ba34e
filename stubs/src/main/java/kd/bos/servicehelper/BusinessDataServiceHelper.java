// Stand-in for the form platform's BusinessDataServiceHelper: an in-memory store of rows by entity.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new LinkedHashMap<>();
    private static long lastId = 100000L;

    public static void clear() {
        STORE.clear();
        lastId = 100000L;
    }

    public static Set<String> entities() {
        return STORE.keySet();
    }

    /** The stored rows of the entity themselves, not copies. */
    public static Collection<DynamicObject> rows(String entity) {
        return STORE.getOrDefault(entity, Map.of()).values();
    }

    /** Stores a copy of the row under its entity, first giving it an id when it has none. */
    public static void store(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            row.set("id", ++lastId);
        }
        STORE.computeIfAbsent(row.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(row.getPkValue().toString(), row.copy());
    }

    /** Copies of the rows that pass every filter; all properties are loaded. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return rows(entity).stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = pk == null ? null : STORE.getOrDefault(entity, Map.of()).get(pk.toString());
        return row == null ? null : row.copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }
}
