/*
 * Validates the duplicate-push and over-amount control settings. Each entity must enable at least
 * one of the two switches. When amount control is on, every entry row is checked for a valid pair
 * of source and target collection rules and for an amount field or multi-amount tag on each side.
 * Each sub-row that names another target entity also needs its own amount field or multi-amount
 * tag. Every problem found is added as an error message instead of stopping at the first one.
 */
package kd.tmc.fcs.business.validate.repeatctrl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 防重推与防超额设置校验器
 */
public class RepeatCtrlRegistValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Lists every header, entry and sub-entry field that validate reads, appended to the
        // inherited selector list.
        List<String> list = super.getSelector();
        list.add("ctrlentity");
        list.add("opreat");
        list.add("isload");
        list.add("entryentity");
        list.add("subentryentity");
        list.add("isrepeat");
        list.add("isctrlamt");
        list.add("srcrule");
        list.add("issrcmulamt");
        list.add("srcmulamt_tag");
        list.add("srcamtfield");
        list.add("targetrule");
        list.add("istargetmulamt");
        list.add("targetmulamt_tag");
        list.add("targetamtfield");
        list.add("othertargetentity");
        list.add("othertargetamtfield");
        list.add("isothermulamt");
        list.add("othermulamt_tag");
        list.add("enable");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            boolean isRepeat = dataEntity.getBoolean("isrepeat");
            boolean isCtrlAmt = dataEntity.getBoolean("isctrlamt");
            // Having both switches off is rejected. Entry rows are only examined when isctrlamt is
            // on, so with the repeat switch alone the rows are not validated.
            if (!isRepeat && !isCtrlAmt) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("防重推和防超额至少选一个打开。", "RepeatCtrlRegistValidator_2", "tmc-fcs-business", new Object[0]));
            }
            if (isCtrlAmt) {
                DynamicObjectCollection entryEntitys = dataEntity.getDynamicObjectCollection("entryentity");
                // The missing rules are reported once, and the loop below then has no rows to
                // check.
                if (EmptyUtil.isEmpty(entryEntitys)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入【防超额设置】的采集规则。", "RepeatCtrlRegistValidator_3", "tmc-fcs-business", new Object[0]));
                }
                for (DynamicObject entryRow : entryEntitys) {
                    String srcRule = entryRow.getString("srcrule");
                    String targetRule = entryRow.getString("targetrule");
                    // Summing the source entries while matching target entries one by one is the
                    // one rule pair rejected here. For example, EntrySum with EntrySingle fails,
                    // while EntrySum with EntrySum passes.
                    if ("EntrySum".equals(srcRule) && "EntrySingle".equals(targetRule)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("源单采集规则【单据体合计】与目标单采集规则【单据体逐一】配置有误，请重新选择有效的采集规则。", "RepeatCtrlRegistValidator_4", "tmc-fcs-business", new Object[0]));
                    }
                    // With multi-amount collection the tag must be set and the single amount field
                    // is not required; without it, srcamtfield must be set instead.
                    if (entryRow.getBoolean("issrcmulamt")) {
                        if (EmptyUtil.isEmpty(entryRow.getString("srcmulamt_tag"))) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护源单多金额采集。", "RepeatCtrlRegistValidator_5", "tmc-fcs-business", new Object[0]));
                        }
                    } else if (EmptyUtil.isEmpty(entryRow.getString("srcamtfield"))) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护源单金额字段。", "RepeatCtrlRegistValidator_8", "tmc-fcs-business", new Object[0]));
                    }
                    // The same either-or rule applies to the target side, using targetmulamt_tag
                    // or targetamtfield.
                    if (entryRow.getBoolean("istargetmulamt")) {
                        if (EmptyUtil.isEmpty(entryRow.getString("targetmulamt_tag"))) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单多金额采集。", "RepeatCtrlRegistValidator_6", "tmc-fcs-business", new Object[0]));
                        }
                    } else if (EmptyUtil.isEmpty(entryRow.getString("targetamtfield"))) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单金额字段。", "RepeatCtrlRegistValidator_9", "tmc-fcs-business", new Object[0]));
                    }
                    DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentryentity");
                    // Sub-rows are optional. Only those that name another target entity are
                    // checked, and each such sub-row produces its own errors.
                    if (EmptyUtil.isNoEmpty(subEntry)) {
                        subEntry.forEach(row -> {
                            if (EmptyUtil.isNoEmpty(row.getDynamicObject("othertargetentity"))) {
                                // A sub-row without multi-amount collection needs
                                // othertargetamtfield, while one with it needs othermulamt_tag, so
                                // exactly one of the two is required per checked sub-row.
                                if (!row.getBoolean("isothermulamt")) {
                                    if (EmptyUtil.isEmpty(row.getString("othertargetamtfield"))) {
                                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("源单据超额控制条件的目标单有值时，目标单金额字段不能为空。", "RepeatCtrlRegistValidator_1", "tmc-fcs-business", new Object[0]));
                                    }
                                }
                                if (row.getBoolean("isothermulamt") && EmptyUtil.isEmpty(row.getString("othermulamt_tag"))) {
                                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护目标单关联采集-目标单多金额采集。", "RepeatCtrlRegistValidator_7", "tmc-fcs-business", new Object[0]));
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
