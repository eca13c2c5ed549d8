/*
 * Stand-in for the host platform's QFilter: a list of conditions that all must hold, tested
 * against rows in memory. A property may be a dotted path into entry rows, and a row meets a
 * condition when any entry row does. Flags compare as "1" and "0", as the database stores them.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    protected List<Object[]> conditions = new ArrayList<>();

    /**
     * One condition; cp is one of "=", "in" (value is an array), ">=" and "<=".
     */
    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] { property, cp, value });
        return this;
    }

    /**
     * True when the row meets every condition.
     */
    public boolean test(DynamicObject row) {
        for (Object[] condition : conditions) {
            List<Object> values = new ArrayList<>();
            collect(row, ((String) condition[0]).split("\\."), 0, values);
            if (values.stream().noneMatch(value -> meets(value, (String) condition[1], condition[2]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers the values at the path, fanning out over every row of a collection on the way.
     */
    protected void collect(Object current, String[] path, int index, List<Object> values) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, values);
            }
        } else if (index == path.length) {
            values.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, values);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected boolean meets(Object value, String cp, Object expected) {
        Object stored = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
        switch (cp) {
            case "=":
                return Objects.equals(stored, expected);
            case "in":
                return Arrays.asList((Object[]) expected).contains(stored);
            case ">=":
                return stored != null && ((Comparable) stored).compareTo(expected) >= 0;
            case "<=":
                return stored != null && ((Comparable) stored).compareTo(expected) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }
}
