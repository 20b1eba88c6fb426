/*
 * Stand-in of the host platform's entity type interface: the entity (form) number.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
