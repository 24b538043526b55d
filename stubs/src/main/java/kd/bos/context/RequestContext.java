// Stand-in for the platform, written from this project's calls.
package kd.bos.context;

import java.util.UUID;

/** The request's tenant, user and org; one a thread, inherited by threads it starts. */
public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }

        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent.copy();
        }
    };

    /**
     * Each thread's context starts with these fixed tenant, user and org ids in this stub, unlike
     * the platform, which fills the context from the signed-in request.
     */
    private String tenantId = "fcs_tenant";
    private long currUserId = 3_000_000_001L;
    private long orgId = 100000L;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.traceId = traceId;
        c.requestId = requestId;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
