/*
 * Stand-in of the host platform's query service: existence checks on the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !ORM.query(entityNumber, filters, null, 1).isEmpty();
    }
}
