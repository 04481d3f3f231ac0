// Stand-in for the host platform's query filter, evaluated in memory on store rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String compareOp;

    private final Object value;

    /** filters chained after this one, each with "and" or "or", applied left to right */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String compareOp, Object value) {
        return or(new QFilter(property, compareOp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actual = property.matches("-?\\d+") ? Collections.singletonList(property) : values(row, property);
        switch (compareOp) {
            case "=":
                return actual.stream().anyMatch(a -> same(a, value));
            case "!=":
            case "<>":
                return actual.stream().anyMatch(a -> !same(a, value));
            case "in":
                return actual.stream().anyMatch(a -> candidates().stream().anyMatch(c -> same(a, c)));
            case "not in":
                return actual.stream().anyMatch(a -> candidates().stream().noneMatch(c -> same(a, c)));
            case "is null":
                return actual.stream().anyMatch(a -> a == null || "".equals(a));
            case "is not null":
                return actual.stream().anyMatch(a -> a != null && !"".equals(a));
            default:
                return actual.stream().anyMatch(a -> a != null && value != null && order(compare(a, value)));
        }
    }

    private boolean order(int c) {
        switch (compareOp) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("unsupported operator " + compareOp);
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** The values at a dotted path; an entry collection on the way gives one value per row, a row gives its id. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path.toLowerCase(), out);
        return out;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) current).isEmpty()) {
                out.add(null);
            }
            ((DynamicObjectCollection) current).forEach(r -> collect(r, path, out));
            return;
        }
        if (path.isEmpty()) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).get("id") : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        if (row.containsProperty(path)) {
            collect(row.get(path), "", out);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        collect(row.get(head), dot < 0 ? "" : path.substring(dot + 1), out);
    }

    /** Lenient equality: numbers by value, booleans against "1"/"0"/true/false, rows by id. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).get("id");
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).get("id");
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        BigDecimal x = a instanceof Date || b instanceof Date ? null : DynamicObject.toDecimal(a);
        BigDecimal y = x == null ? null : DynamicObject.toDecimal(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Ordering of two values: numbers by value, dates by time, text by text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = DynamicObject.toDate(a);
            Date y = DynamicObject.toDate(b);
            return x == null || y == null ? 0 : x.compareTo(y);
        }
        BigDecimal x = DynamicObject.toDecimal(a);
        BigDecimal y = DynamicObject.toDecimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
