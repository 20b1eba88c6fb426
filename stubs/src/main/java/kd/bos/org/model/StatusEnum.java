/*
 * Stand-in of the host platform's org status enum.
 */
package kd.bos.org.model;

public enum StatusEnum {
    Checked
}
