// Stand-in for the form platform's TableValueSetter: the values of new entry rows, by field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field; the values given fill it from the first row on. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            row(i).put(field, values[i]);
        }
    }

    /** Adds a row with one value a field, in the order the fields were added. */
    public void addRow(Object... values) {
        Map<String, Object> row = row(rows.size());
        for (int i = 0; i < values.length; i++) {
            row.put(fields.get(i), values[i]);
        }
    }

    private Map<String, Object> row(int index) {
        while (rows.size() <= index) {
            rows.add(new HashMap<>());
        }
        return rows.get(index);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        return rows.get(row).get(field);
    }
}
