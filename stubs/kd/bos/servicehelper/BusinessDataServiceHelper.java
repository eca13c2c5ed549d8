/*
 * Stand-in for the host platform's BusinessDataServiceHelper. Rows live in memory per entity name
 * and take the place of the host's database: save stores them, clear empties the store, and load
 * returns the stored rows that meet every filter, in the order they were saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    protected static Map<String, List<DynamicObject>> store = new HashMap<>();

    /**
     * Appends rows to the entity's stored rows.
     */
    public static void save(String entityName, DynamicObject... rows) {
        store.computeIfAbsent(entityName, name -> new ArrayList<>()).addAll(Arrays.asList(rows));
    }

    /**
     * Removes every stored row of every entity.
     */
    public static void clear() {
        store.clear();
    }

    /**
     * Every stored row is returned whole, whatever selectProperties names.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : store.getOrDefault(entityName, new ArrayList<>())) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
