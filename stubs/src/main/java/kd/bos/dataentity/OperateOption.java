/*
 * Stand-in of the host platform's operate option; it carries nothing here.
 */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
