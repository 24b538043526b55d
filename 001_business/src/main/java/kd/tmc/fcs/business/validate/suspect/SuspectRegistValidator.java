/*
 * Validates saving a suspected-duplicate rule. Warning-type rules must have at least two check
 * operations, and every rule's open-MQ flag must match the flag of other enabled rules with the
 * same target entity number. Both checks add per-record errors, so one failing rule does not stop
 * the rest being checked.
 */
package kd.tmc.fcs.business.validate.suspect;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

/**
 * 疑似重复单据规则
 */
public class SuspectRegistValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("destentity");
        sic.add("ctrltype");
        sic.add("checkop");
        sic.add("landingop");
        sic.add("enable");
        sic.add("openmq");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 预警类型必须选择多条校验操作
            String ctrlType = dataEntity.getString("ctrltype");
            if (SuspectCtrlTypeEnum.WARNING.getValue().equals(ctrlType)) {
                // replaceFirst drops the first comma so a leading separator yields no empty
                // element, and split drops trailing empty strings. Example: ",save,submit,"
                // becomes [save, submit] and passes, while ",save," becomes [save] and fails.
                List<String> checkOps = Arrays.stream(dataEntity.getString("checkop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
                if (checkOps.size() < 2) {
                    // 疑似防重控制类型为预警时，校验操作至少要选择两个
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("疑似防重控制类型为预警时，校验操作至少要选择两个", "SuspectRegistValidator_0", "tmc-fcs-business", new Object[0]));
                }
            }

            // 校验mq消费开关参数为同类型下生效的数据与当前保存的单据mq开关参数保持一致
            String destentity = dataEntity.getString("destentity.number");
            boolean openmq = (Boolean) dataEntity.get("openmq");
            QFilter qFilter = new QFilter("destentity.number", "=", destentity);
            qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            // 去除当前保存的单据
            qFilter.and("id", "!=", dataEntity.getPkValue());
            DynamicObjectCollection suspectSettings = QueryServiceHelper.query("fcs_suspectset", "openmq", qFilter.toArray());
            // Only the first matching row is compared; when no other enabled rule exists, any flag
            // is accepted.
            if (suspectSettings.size() > 0) {
                boolean openmqOfDataBase = (Boolean) suspectSettings.get(0).get("openmq");
                if (openmqOfDataBase != openmq) {
                    // 当前单据的“开启MQ消费”参数与此类单据已存在的“开启MQ消费”参数不一致，请修改。
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前单据的“开启MQ消费”参数与此类单据已存在的“开启MQ消费”参数不一致，请修改。", "SuspectSaveValidator_0", "tmc-fcs-business", new Object[0]));
                }
            }
        }
    }
}
