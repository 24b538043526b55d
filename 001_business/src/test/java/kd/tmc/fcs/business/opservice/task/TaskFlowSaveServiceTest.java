/*
 * Checks the isacrossbill flag set by saving a task flow. save builds a flow from a business
 * entity, a reverse flag and task entities. marks runs the save operation and reads each task's
 * flag back in row order.
 */
package kd.tmc.fcs.business.opservice.task;

import static kd.tmc.fcs.business.BizTestData.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The save of a task flow (fcs_taskflow) marks the tasks whose entity differs from the one before. */
public class TaskFlowSaveServiceTest {

    @Before
    public void setUp() {
        reset("tst_a", "tst_b", "tst_c");
    }

    private static List<Boolean> save(boolean reverse, String bizEntity, String... taskEntities) {
        DynamicObject flow = obj("fcs_taskflow", "number", "TF", "bizentity", bizEntity, "isrevoperate", reverse);
        for (String entity : taskEntities) {
            row(flow, "taskentry", "mainentity", entity);
        }
        return marks(flow);
    }

    private static List<Boolean> marks(DynamicObject flow) {
        OperationServiceHelper.executeOperate("save", "fcs_taskflow", new DynamicObject[] {flow}, option());
        List<Boolean> marks = new ArrayList<>();
        for (DynamicObject task : BusinessDataServiceHelper.loadSingle(flow.getPkValue(), "fcs_taskflow")
                .getDynamicObjectCollection("taskentry")) {
            marks.add(task.getBoolean("isacrossbill"));
        }
        return marks;
    }

    @Test
    public void tasksOnAnotherEntityThanTheOneBeforeAreCrossBill() {
        // Each task is compared with the one before it, and the first with bizentity: a,b,b,a
        // after a gives false,true,false,true.
        assertEquals(Arrays.asList(false, true, false, true), save(false, "tst_a", "tst_a", "tst_b", "tst_b", "tst_a"));
        assertEquals(Arrays.asList(true, false), save(false, "tst_a", "tst_b", "tst_b"));
        // A reverse flow never marks its first task.
        assertEquals(Arrays.asList(false, false, true), save(true, "tst_a", "tst_b", "tst_b", "tst_c"));
    }

    @Test
    public void aResavedFlowClearsTheMarkOfATaskThatNoLongerCrossesBills() {
        DynamicObject flow = obj("fcs_taskflow", "number", "TF", "bizentity", "tst_a", "isrevoperate", false);
        row(flow, "taskentry", "mainentity", "tst_b");
        row(flow, "taskentry", "mainentity", "tst_c");
        // b differs from a and c differs from b, so both are marked.
        assertEquals(Arrays.asList(true, true), marks(flow));
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(flow.getPkValue(), "fcs_taskflow");
        set(edited.getDynamicObjectCollection("taskentry").get(1), "mainentity", "tst_b");
        set(edited, "isrevoperate", true);
        // Now the tasks are b,b with reverse on. The first is left unmarked and the second matches
        // b, so both stored marks go back to false.
        assertEquals(Arrays.asList(false, false), marks(edited));
    }
}
