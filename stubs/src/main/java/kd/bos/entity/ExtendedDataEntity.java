/*
 * Stand-in of the host platform's extended data entity: a bill as a validator sees it.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The field's value; a localized text gives its current-locale text. */
    public Object getValue(String key) {
        Object value = dataEntity.get(key);
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }
}
