/*
 * Validates confirming suspected-duplicate records with the same flow as cancelling. CONTROL
 * records get a per-record error, and the others feed an id list and a business bill id list. One
 * existence query over fcs_suspectbill then checks that no unselected landing record shares a
 * business bill with the selection. Finding one throws, rejecting the whole batch rather than
 * single rows.
 */
package kd.tmc.fcs.business.validate.suspect;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

/**
 * 疑似防重制，确认通过校验插件
 */
public class SuspectConfirmValidator extends AbstractTmcBizOppValidator  {

    /**
     * Loads ctrltype and billid so the loop can classify each record and collect its business
     * bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("ctrltype");
        sic.add("billid");
        sic.add("billentity");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // 选中的记录id
        List<Long> selectedIdList = new ArrayList<>(10);
        // 选中的单据对应的业务单据，同一流程中可能存在多种候选记录与单据id都一样，用当前流程选择的记录找到对应的业务单据
        List<Long> allBillIds = new ArrayList<>(10);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //  控制类型校验，只有落地的数据才能操作确认通过
            String ctrlType = dataEntity.getString("ctrltype");
            // Records under CONTROL are kept out of both lists, so they neither count as selected
            // nor widen the bill search.
            if (SuspectCtrlTypeEnum.CONTROL.getValue().equals(ctrlType)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有疑似防重控制为落地的数据才能操作【确认通过】。", "SuspectBillListPlugin_5", "tmc-fcs-business", new Object[0]));
            } else {
                // 存入选中的id
                selectedIdList.add(dataEntity.getLong("id"));
                long bizBillId = dataEntity.getLong("billid");
                allBillIds.add(bizBillId);
            }
        }

        // 确认通过校验：疑似防重列表，存在选中的单据的业务单据信息里，存在控制为落地的记录，但是没有选中的情况，需提示该业务单据下的所有记录都应该选中
        QFilter qFilter = new QFilter("id", "not in", selectedIdList);
        qFilter.and("billid", "in", allBillIds);
        qFilter.and("ctrltype", "=", SuspectCtrlTypeEnum.LANDING.getValue());
        // Example: selecting records 7 and 8 of bill 900 while landing record 9 of bill 900 stays
        // unselected makes exists return true.
        boolean exist = TmcDataServiceHelper.exists("fcs_suspectbill", qFilter.toArray());

        if (exist) {
            throw new KDBizException(ResManager.loadKDString("存在没有全部确认通过的疑似重复单据记录，请全部确认通过。", "SuspectBillListPlugin_1", "tmc-fcs-business", new Object[0]));
        }
    }
}
