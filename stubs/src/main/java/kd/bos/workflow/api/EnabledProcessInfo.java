/*
 * Stand-in of the host platform's deployed workflow process: the form and operation it starts on.
 */
package kd.bos.workflow.api;

public class EnabledProcessInfo {
    private final String entityNumber;
    private final String operation;

    public EnabledProcessInfo(String entityNumber, String operation) {
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }
}
