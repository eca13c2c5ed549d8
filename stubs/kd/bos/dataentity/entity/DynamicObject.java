/*
 * Stand-in for the host platform's DynamicObject: one row of an entity, its properties held in a
 * map. A property name may be a dotted path through referenced rows, as in
 * e_receivingtype.ispartreceivable.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    protected Map<String, Object> values = new HashMap<>();

    /**
     * Sets one property and returns this row, so a row can be filled in one expression.
     */
    public DynamicObject set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /**
     * Reads a property; a dotted path walks through referenced rows, and a missing step gives null.
     */
    public Object get(String name) {
        Object value = this;
        for (String part : name.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).values.get(part);
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A missing value reads as 0, as an empty id does on the host.
     */
    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    /**
     * A row without the collection gets an empty one, as the host never hands out null entries.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }

    /**
     * The row's id as a Long.
     */
    public Object getPkValue() {
        return getLong("id");
    }
}
