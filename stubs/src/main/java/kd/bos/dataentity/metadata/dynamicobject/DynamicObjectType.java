/*
 * Stand-in of the host platform's dynamic object type. It carries no schema, only its name: the form
 * number for a bill, the entry key for an entry row.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
