/*
 * Checks ServiceFactory.getService. Each alias yields an instance of its implementing class, and
 * an unknown alias throws a RuntimeException whose message is the alias followed by a fixed text.
 */
package kd.tmc.fcs.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.tmc.fcs.mservice.log.PayLogServiceMQImpl;
import kd.tmc.fcs.mservice.log.TaskFlowLogService;
import kd.tmc.fcs.mservice.payaccess.PayAccessService;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlService;
import kd.tmc.fcs.mservice.subscribe.TmcSubscribeService;
import kd.tmc.fcs.mservice.suspect.SuspectRepeatService;

public class ServiceFactoryTest {

    @Test
    public void aliasesResolveToTheirClassesAndAnUnknownOneThrows() {
        assertEquals(PayAccessService.class, ServiceFactory.getService("payAccessService").getClass());
        assertEquals(PayAccessRepeatCtrlService.class, ServiceFactory.getService("payAccessRepeatCtrlService").getClass());
        assertEquals(TmcSubscribeService.class, ServiceFactory.getService("tmcSubscribeService").getClass());
        // Here the alias differs from the class name: payTraceLogService gives
        // PayLogServiceMQImpl.
        assertEquals(PayLogServiceMQImpl.class, ServiceFactory.getService("payTraceLogService").getClass());
        assertEquals(SuspectRepeatService.class, ServiceFactory.getService("suspectRepeatService").getClass());
        assertEquals(TaskFlowLogService.class, ServiceFactory.getService("taskFlowLogService").getClass());
        // fail() throws AssertionError, an Error and not a RuntimeException, so the catch cannot
        // swallow it when getService returns normally.
        try {
            ServiceFactory.getService("nothing");
            fail();
        } catch (RuntimeException e) {
            assertEquals("nothing对应的服务实现未找到", e.getMessage());
        }
    }
}
