/*
 * Stand-in for the host platform's ObjectUtils, with the one check the service calls.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ObjectUtils {
    /**
     * True for null or an empty array.
     */
    public static boolean isEmpty(Object value) {
        return value == null || (value.getClass().isArray() && Array.getLength(value) == 0);
    }
}
