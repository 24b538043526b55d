// Stand-in for the platform, written from this project's calls.
package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tenants of the stand-in's data center, by id. */
public class AccountUtils {
    private static final Map<String, Tenant> TENANTS = new ConcurrentHashMap<>();

    private AccountUtils() {
    }

    public static void addTenant(String id, String name) {
        TENANTS.put(id, new Tenant(name));
    }

    /** The tenant with that id; one not added is named by its id. */
    public static Tenant getTenantByid(String tenantId) {
        return TENANTS.getOrDefault(tenantId, new Tenant(tenantId));
    }

    public static class Tenant {
        private final String name;

        Tenant(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
