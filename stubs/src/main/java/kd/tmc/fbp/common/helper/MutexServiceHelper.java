// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/** An in-process lock table: a lock of (entity, operation, id) is held by one request at a time. */
public class MutexServiceHelper {
    private static final Map<String, String> HOLDERS = new HashMap<>();

    private static String key(String id, String entity, String opKey) {
        return entity + "#" + opKey + "#" + id;
    }

    /** Each id with whether its lock was granted; the request that holds a lock gets it again. */
    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entity, String opKey) {
        String holder = RequestContext.get().getRequestId();
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            String owner = HOLDERS.putIfAbsent(key(id, entity, opKey), holder);
            result.put(id, owner == null || owner.equals(holder));
        }
        return result;
    }

    public static synchronized boolean request(String id, String entity, String opKey) {
        return batchRequest(java.util.Collections.singletonList(id), entity, opKey).get(id);
    }

    /** Gives back the locks of these ids that this request holds. */
    public static synchronized void batchRelease(List<String> ids, String entity, String opKey) {
        String holder = RequestContext.get().getRequestId();
        for (String id : ids) {
            HOLDERS.remove(key(id, entity, opKey), holder);
        }
    }

    public static synchronized boolean isLocked(String id, String entity, String opKey) {
        return HOLDERS.containsKey(key(id, entity, opKey));
    }
}
