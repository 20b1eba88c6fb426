/*
 * Stand-in of the host platform's org status enum: its text is the bill status value it stands for.
 */
package kd.bos.org.model;

public enum StatusEnum {
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
