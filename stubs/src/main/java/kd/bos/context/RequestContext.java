/*
 * Stand-in of the host platform's request context: the current user and org, set by the host's part.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** Host's part. */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /** Host's part. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
