/*
 * 应用参数读取。
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {

    /**
     * 读取组织在应用下的参数值；未设置时为空字符串。
     */
    public static Object getSystemParameter(String key, String appNumber, long orgId) {
        Object value = SystemParamServiceHelper.getAppParameter(appNumber, key, orgId);
        // A missing parameter becomes "" rather than null, so callers can call toString or equals
        // on the result without a null check.
        return value == null ? "" : value;
    }
}
