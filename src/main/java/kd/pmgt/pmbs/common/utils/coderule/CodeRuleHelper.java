/*
 * 编码规则工具。
 */
package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    /**
     * 按单据的编码规则取单据编号；没有编码规则时返回 null。
     */
    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityNumber, bill, orgId);
        // The number comes from the rule found for this entity, bill and org. When no rule is
        // configured, the caller gets null and has to handle that case itself.
        return codeRuleInfo == null ? null : CodeRuleServiceHelper.getNumber(codeRuleInfo, bill);
    }
}
