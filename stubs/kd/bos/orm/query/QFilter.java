// Stand-in for the host platform: a filter on a property path, with "=" and "in". A reference
// compares by its id; a path into an entry matches when any row matches.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equalsIgnoreCase(cp)) {
            throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether the record passes this filter and every filter joined to it. */
    public boolean test(DynamicObject record) {
        return matches(record, property) && ands.stream().allMatch(f -> f.test(record));
    }

    /** Whether a record passes every filter of the array (null passes all). */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    private boolean matches(Object current, String path) {
        if (current instanceof Collection) {
            return ((Collection<?>) current).stream().anyMatch(row -> matches(row, path));
        }
        if (!(current instanceof DynamicObject)) {
            return false;
        }
        int dot = path.indexOf('.');
        Object head = ((DynamicObject) current).get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            return matches(head, path.substring(dot + 1));
        }
        if ("=".equals(cp)) {
            return same(head, value);
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return values.stream().anyMatch(v -> same(head, v));
    }

    private static boolean same(Object stored, Object expected) {
        stored = stored instanceof DynamicObject ? ((DynamicObject) stored).getPkValue() : stored;
        expected = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        if (stored instanceof Number && expected instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return Objects.equals(stored, expected);
    }
}
