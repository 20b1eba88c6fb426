/*
 * Stand-in of the host platform's app parameter service: parameters per app and key, set by the host's part.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    /** Host's part: sets (or, with null, removes) an app parameter. */
    public static void setAppParameter(String appNumber, String key, Object value) {
        if (value == null) {
            PARAMETERS.remove(appNumber + "." + key);
        } else {
            PARAMETERS.put(appNumber + "." + key, value);
        }
    }

    public static Object getAppParameter(String appNumber, String key, long orgId) {
        return PARAMETERS.get(appNumber + "." + key);
    }
}
