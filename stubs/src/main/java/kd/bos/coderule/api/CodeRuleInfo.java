/*
 * Stand-in of the host platform's coding rule: a prefix and a running number per form.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String prefix;
    private int last;

    public CodeRuleInfo(String prefix) {
        this.prefix = prefix;
    }

    public String nextNumber() {
        return String.format("%s%04d", prefix, ++last);
    }
}
