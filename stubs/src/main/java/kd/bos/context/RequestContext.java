// Stand-in for the host platform's request context: the signed-in user and the current org of this run.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;
    private String userName = "administrator";
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    /** Sets the current org, as signing in to an org does. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
