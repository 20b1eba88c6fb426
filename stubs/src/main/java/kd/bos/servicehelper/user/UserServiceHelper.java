/*
 * Stand-in of the host platform's user service: each user's main org, set by the host's part.
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

public class UserServiceHelper {
    private static final Map<Long, Long> MAIN_ORGS = new HashMap<>();

    /** Host's part. */
    public static void setUserMainOrgId(long userId, long orgId) {
        MAIN_ORGS.put(userId, orgId);
    }

    public static Long getUserMainOrgId(long userId) {
        return MAIN_ORGS.get(userId);
    }
}
