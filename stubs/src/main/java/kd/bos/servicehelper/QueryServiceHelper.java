// Stand-in for the form platform's QueryServiceHelper: flat rows named like the selected paths.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }

    /** One flat row a stored row, or one an entry row when a selected path goes through an entry. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        // A select written as "field as alias" is not split here, so the whole text becomes the
        // key, while the platform's query names that column by its alias.
        String[] selects = Arrays.stream(selectFields.split(",")).map(String::trim).toArray(String[]::new);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, selectFields, filters)) {
            String entry = Arrays.stream(selects).map(select -> select.split("\\.")[0])
                    .filter(key -> row.get(key) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> sources = entry == null ? List.of(row) : row.getDynamicObjectCollection(entry);
            for (DynamicObject source : sources) {
                DynamicObject flat = new DynamicObject(null);
                for (String select : selects) {
                    Object value = entry != null && select.startsWith(entry + ".")
                            ? source.get(select.substring(entry.length() + 1)) : row.get(select);
                    flat.set(select, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }
}
