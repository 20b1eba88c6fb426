/*
 * 按条件加载单据：结果是带主键、可修改后保存的完整单据，查不到时为空数组。
 */
package kd.pmgt.pmas.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Thin static wrappers: each overload passes its arguments unchanged to the matching
 * BusinessDataServiceHelper.load overload.
 */
public class QueryDataServiceUtils {

    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * orderBy is passed through as the sort text of the query.
     */
    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /**
     * top limits how many bills are returned.
     */
    public static DynamicObject[] loadDyn(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy, top);
    }

    /**
     * Loads by primary keys against a given entity type instead of an entity name and filters.
     */
    public static DynamicObject[] loadDyn(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
