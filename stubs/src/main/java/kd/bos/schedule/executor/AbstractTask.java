// Stand-in for the platform, written from this project's calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task; the stand-in's scheduler (kd.bos.host.Scheduler) starts it by class name. */
public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;
}
