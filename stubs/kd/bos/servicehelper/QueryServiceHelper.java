/*
 * Stand-in for the host platform's QueryServiceHelper, reading the same in-memory rows as
 * BusinessDataServiceHelper.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * The rows that meet every filter, as a collection.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters)));
        return rows;
    }
}
