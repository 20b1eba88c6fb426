/*
 * Stand-in of the host platform's coding rule service: one rule per form, set by the host's part; a form
 * without a rule gives null.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new HashMap<>();

    /** Host's part: gives the form a rule with this prefix; null removes it. */
    public static void setCodeRule(String entityNumber, String prefix) {
        if (prefix == null) {
            RULES.remove(entityNumber);
        } else {
            RULES.put(entityNumber, new CodeRuleInfo(prefix));
        }
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return RULES.get(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return codeRule.nextNumber();
    }
}
