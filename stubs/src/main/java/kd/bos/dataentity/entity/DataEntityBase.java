/*
 * Stand-in of the host platform's base data entity: the supertype of DynamicObject that gives the pk.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
