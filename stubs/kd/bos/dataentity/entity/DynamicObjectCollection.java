/*
 * Stand-in for the host platform's DynamicObjectCollection: a list of rows, such as a bill's
 * entry rows or a query's result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
