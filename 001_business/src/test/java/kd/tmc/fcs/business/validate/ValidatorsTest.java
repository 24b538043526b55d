/*
 * Runs validators through the operations their settings attach them to, and checks the error
 * messages, what is saved and what passes. run executes an operation on the entity of the first
 * object given, errors returns the result's error list, passes asserts success, and reload reads
 * an object back from the store.
 */
package kd.tmc.fcs.business.validate;

import static kd.tmc.fcs.business.BizTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Each validator on the operation its setting binds it to: what it refuses, with its message, and what passes. */
public class ValidatorsTest {

    @Before
    public void setUp() {
        reset("tst_bill", "tst_app");
    }

    private static OperationResult run(String opKey, DynamicObject... data) {
        // All objects must be of the first one's entity, since its name is used for the whole
        // call.
        return OperationServiceHelper.executeOperate(opKey, data[0].getDataEntityType().getName(), data, option());
    }

    private static List<String> errors(String opKey, DynamicObject... data) {
        return run(opKey, data).getErrors();
    }

    private static void passes(String opKey, DynamicObject... data) {
        OperationResult result = run(opKey, data);
        assertTrue(result.getMessage(), result.isSuccess());
    }

    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    @Test
    public void presetRowsCannotBeDisabledOrDeleted() {
        for (String entity : new String[] {"fcs_balancemodel", "fcs_billdimbalance"}) {
            DynamicObject preset = saved(entity, "enable", "1", "ispreset", true);
            DynamicObject own = saved(entity, "enable", "1");
            String message = "系统预置的数据不允许禁用或删除。";
            // Disabling both refuses only the preset row with one message. own still ends
            // disabled, so rows that pass go ahead.
            assertEquals(Collections.singletonList(message), errors("disable", preset, own));
            assertEquals(Collections.singletonList(message), errors("delete", preset));
            assertEquals("1", reload(preset).getString("enable"));
            assertEquals("0", reload(own).getString("enable"));
            passes("delete", own);
            // reload returns null once own is deleted.
            assertEquals(null, reload(own));
        }
    }

    @Test
    public void aBalanceModelNeedsItsRowsFields() {
        // A bos_entityobject with modeltype BillFormModel, used as a row's calbill.
        DynamicObject billForm = saved("bos_entityobject", "id", "tst_form", "number", "tst_form", "modeltype", "BillFormModel");
        DynamicObject model = obj("fcs_balancemodel", "number", "M1");
        row(model, "entry", "calbill", billForm);
        row(model, "entry", "calbill", "tst_bill", "linkapp", "tst_app");
        row(model, "entry", "custom", false);
        row(model, "entry", "custom", true);
        // Rows count from 1. Row 1 (calbill is the bill form) lacks account and currency. Row 2
        // has linkapp but no link account or app field. Row 3 (custom off, no calbill) lacks
        // calbill. Row 4, custom on with no calbill, gets no message.
        assertEquals(Arrays.asList("第1行:参与计算单据（或基础资料）是单据,必须维护【参与计算的银行账户名称】。",
                "第1行:参与计算单据（或基础资料）是单据,必须维护【参与计算的币别】。",
                "第2行:关联应用（或基础资料）不为空,必须维护【适用账户与关联应用关系】。",
                "第2行:关联应用（或基础资料）不为空,必须维护【关联应用-关联属性】。",
                "第3行:请维护【参与计算单据（或基础资料）】。"), errors("save", model));
        set(model.getDynamicObjectCollection("entry").get(0), "calaccount", "A1", "calcurrency", "CNY");
        set(model.getDynamicObjectCollection("entry").get(1), "linkaccount", "R1", "linkappname", "P1");
        // Drops row 3 (index 2); the custom row left without calbill is accepted.
        model.getDynamicObjectCollection("entry").remove(2);
        passes("save", model);
    }

    @Test
    public void theRepeatControlSettingFollowsItsRules() {
        DynamicObject ctrl = obj("fcs_checkctrl", "number", "C1", "ctrlentity", "tst_bill");
        // No control switch is on yet.
        assertEquals(Collections.singletonList("防重推和防超额至少选一个打开。"), errors("save", ctrl));
        set(ctrl, "isctrlamt", true);
        assertEquals(Collections.singletonList("请录入【防超额设置】的采集规则。"), errors("save", ctrl));
        // Rule 1 pairs EntrySum with EntrySingle and asks for multi-amount on both sides without
        // tags. Its sub-rows are a target entity without an amount field, one asking for
        // multi-amount without a tag, and one with only an empty amount field.
        DynamicObject rule = row(ctrl, "entryentity", "srcrule", "EntrySum", "targetrule", "EntrySingle",
                "issrcmulamt", true, "istargetmulamt", true);
        row(rule, "subentryentity", "othertargetentity", "tst_bill");
        row(rule, "subentryentity", "othertargetentity", "tst_bill", "isothermulamt", true);
        row(rule, "subentryentity", "othertargetamtfield", "");
        // Rule 2 has Head on both sides but neither amount field.
        row(ctrl, "entryentity", "srcrule", "Head", "targetrule", "Head");
        // Messages come in row order: rule 1's combination and tags, then its sub-rows, then rule
        // 2's two fields.
        assertEquals(Arrays.asList("源单采集规则【单据体合计】与目标单采集规则【单据体逐一】配置有误，请重新选择有效的采集规则。",
                "请维护源单多金额采集。", "请维护目标单多金额采集。", "源单据超额控制条件的目标单有值时，目标单金额字段不能为空。",
                "请维护目标单关联采集-目标单多金额采集。", "请维护源单金额字段。", "请维护目标单金额字段。"), errors("save", ctrl));
        set(rule, "targetrule", "Head", "srcmulamt_tag", "[1]", "targetmulamt_tag", "[2]");
        set(rule.getDynamicObjectCollection("subentryentity").get(0), "othertargetamtfield", "amount");
        set(rule.getDynamicObjectCollection("subentryentity").get(1), "othermulamt_tag", "[3]");
        set(ctrl.getDynamicObjectCollection("entryentity").get(1), "srcamtfield", "amount", "targetamtfield", "amount");
        passes("save", ctrl);
    }

    @Test
    public void aDisabledScheduleIsNotExecutedByHandWhileTheEnabledOnesAre() {
        DynamicObject on = saved("fcs_schedule_proposal", "number", "S2", "enable", "1");
        // S1 is disabled and S2 enabled in one call. Only S1 is refused, by its number, and S2's
        // id is the one success.
        OperationResult result = run("execute", saved("fcs_schedule_proposal", "number", "S1", "enable", "0"), on);
        assertEquals(Collections.singletonList("手工执行失败，【编码：S1】为禁用状态。"), result.getErrors());
        assertEquals(Collections.singletonList(on.getPkValue()), result.getSuccessPkIds());
        passes("execute", on);
    }

    @Test
    public void theExportNeedsADate() {
        // With no date the confirm is refused; with one it passes.
        assertEquals(Collections.singletonList("日期不能为空。"), errors("confirm", obj("fcs_exoprt_params")));
        passes("confirm", obj("fcs_exoprt_params", "date", date("2024-01-01")));
    }

    @Test
    public void suspectRowsAreConfirmedAndCancelledWholeBillAtATime() {
        // r1 and r2 are two landing rows for the same bill 7; r3 is a control row for bill 8.
        DynamicObject r1 = saved("fcs_suspectbill", "billid", 7L, "billentity", "tst_bill", "ctrltype", "landing");
        DynamicObject r2 = saved("fcs_suspectbill", "billid", 7L, "billentity", "tst_bill", "ctrltype", "landing");
        DynamicObject r3 = saved("fcs_suspectbill", "billid", 8L, "billentity", "tst_bill", "ctrltype", "control");
        assertEquals(Collections.singletonList("只有疑似防重控制为落地的数据才能操作【确认通过】。"), errors("confirm", r3));
        // Confirming r1 without r2, the other row of bill 7, is refused, and r1 stays unconfirmed.
        assertEquals(Collections.singletonList("存在没有全部确认通过的疑似重复单据记录，请全部确认通过。"), errors("confirm", r1));
        assertEquals(false, reload(r1).getBoolean("confirm"));
        passes("confirm", reload(r1), reload(r2));
        assertEquals(true, reload(r2).getBoolean("confirm"));

        assertEquals(Collections.singletonList("只有疑似防重控制为落地的数据才能操作【取消确认】。"), errors("cancelconfirm", r3));
        // Cancelling r2 alone is refused for the same reason: both rows of bill 7 must be in the
        // call.
        assertEquals(Collections.singletonList("存在没有全部取消确认的疑似重复单据记录，请全部取消确认。"), errors("cancelconfirm", r2));
        passes("cancelconfirm", reload(r1), reload(r2));
        assertEquals(false, reload(r1).getBoolean("confirm"));
    }

    @Test
    public void aSuspectSettingNeedsTwoCheckOperationsToWarnAndTheSameMqSwitch() {
        DynamicObject warn = obj("fcs_suspectset", "number", "W1", "destentity", "tst_bill", "ctrltype", "warning",
                "checkop", ",save,", "enable", "1", "openmq", true);
        // checkop lists operation keys between commas. A warning with only save is refused; with
        // save and submit it passes.
        assertEquals(Collections.singletonList("疑似防重控制类型为预警时，校验操作至少要选择两个"), errors("save", warn));
        set(warn, "checkop", ",save,submit,");
        passes("save", warn);
        // A second save of the same setting also passes.
        passes("save", warn);
        DynamicObject other = obj("fcs_suspectset", "number", "L1", "destentity", "tst_bill", "ctrltype", "landing",
                "checkop", ",submit,", "enable", "1", "openmq", false);
        // other is a landing setting on the same tst_bill with openmq false while warn has true,
        // so it is refused until openmq matches.
        assertEquals(Collections.singletonList("当前单据的“开启MQ消费”参数与此类单据已存在的“开启MQ消费”参数不一致，请修改。"),
                errors("save", other));
        set(other, "openmq", true);
        passes("save", other);
    }
}
