/*
 * Validates cancelling confirmation of suspected-duplicate records. Each selected record whose
 * control type is CONTROL gets its own error, and the rest contribute their id and business bill
 * id. One query then looks for landing records on those same business bills that were not
 * selected; if any exist the whole operation is aborted, so a bill's landing records can only have
 * confirmation cancelled all together.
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
 * 疑似防重制，取消确认校验插件
 */
public class SuspectCancelConfirmValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("ctrltype");
        sic.add("billid");
        sic.add("billentity");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Ids of the accepted selected records, used to exclude them from the completeness query
        // below.
        List<Long> selectedIdList = new ArrayList<>(10);
        // 选中的单据对应的业务单据，同一流程中可能存在多种候选记录与单据id都一样，用当前流程选择的记录找到对应的业务单据
        List<Long> allBillIds = new ArrayList<>(10);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 控制类型校验，只有落地的数据才能操作取消确认
            String ctrlType = dataEntity.getString("ctrltype");
            if (SuspectCtrlTypeEnum.CONTROL.getValue().equals(ctrlType)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有疑似防重控制为落地的数据才能操作【取消确认】。", "SuspectBillListPlugin_6", "tmc-fcs-business", new Object[0]));
            } else {
                // 存入选中的id
                selectedIdList.add(dataEntity.getLong("id"));
                long bizBillId = dataEntity.getLong("billid");
                allBillIds.add(bizBillId);
            }
        }

        // Example: records 1 and 2 are selected with billid 500, and a landing record 3 with
        // billid 500 also exists, so the query finds record 3 and the exception below is thrown.
        QFilter qFilter = new QFilter("id", "not in", selectedIdList);
        qFilter.and("billid", "in", allBillIds);
        qFilter.and("ctrltype", "=", SuspectCtrlTypeEnum.LANDING.getValue());
        boolean exist = TmcDataServiceHelper.exists("fcs_suspectbill", qFilter.toArray());

        if (exist) {
            throw new KDBizException(ResManager.loadKDString("存在没有全部取消确认的疑似重复单据记录，请全部取消确认。", "SuspectBillListPlugin_2", "tmc-fcs-business", new Object[0]));
        }
    }
}
