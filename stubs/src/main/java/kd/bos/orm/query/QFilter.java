// Stand-in for the form platform's QFilter: =, !=, in and not in on a property path, joined with and.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row passes this filter and those joined to it. */
    public boolean test(DynamicObject row) {
        String actual = key(row.get(property));
        boolean pass;
        switch (cp.trim().toLowerCase()) {
            case "=":
                pass = Objects.equals(actual, key(value));
                break;
            case "!=":
                pass = !Objects.equals(actual, key(value));
                break;
            case "in":
                pass = keys().contains(actual);
                break;
            case "not in":
                pass = !keys().contains(actual);
                break;
            default:
                // Operators other than these four, such as > or like, throw here, while the
                // platform's QFilter accepts them and its filters run in the database rather than
                // on loaded rows.
                throw new UnsupportedOperationException(cp);
        }
        return pass && ands.stream().allMatch(filter -> filter.test(row));
    }

    private List<String> keys() {
        Stream<?> values = value instanceof Collection ? ((Collection<?>) value).stream() : Arrays.stream((Object[]) value);
        return values.map(QFilter::key).collect(Collectors.toList());
    }

    /** A referenced object compares by its id, a boolean as "1" or "0", a number by its value. */
    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
