/*
 * Stand-in of the host platform's entry collection: a live list of entry rows that knows their type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectCollection clone() {
        DynamicObjectCollection copy = new DynamicObjectCollection(type);
        copy.addAll(this);
        return copy;
    }
}
