/*
 * Runs the rebuild-balance operation on the selected bill-dimension configurations. process reads
 * the optional date range and bill id list from the operation variables and passes them, with the
 * selected configuration ids, to BillDimBalanceService; getSelector lists the configuration fields
 * loaded for the operation.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * desc: 重建单据余额按钮服务类
 */
public class RebuildBalanceService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(8);
        sic.add("billno");
        sic.add("billentity.number");
        sic.add("billbalentity.number");
        return sic;
    }

    /**
     * 按所选配置重建单据余额
     *
     * @param dataEntities
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> variable = getOperationVariable();

        Date beginDate = str2Date(variable.get("beginDate"));
        Date endDate = str2Date(variable.get("endDate"));
        String selBillIds = variable.get("billIds");
        Set<Object> billIds = null;
        if (EmptyUtil.isNoEmpty(selBillIds)) {
            // Ids arrive as comma-separated numbers, so 1,2,2 becomes {1, 2}; a non-numeric part
            // makes parseLong throw, and a missing or empty value leaves billIds null.
            billIds = Arrays.stream(selBillIds.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        }

        //重建步骤
        //Step1 : 收集配置ID
        List<Long> configIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());

        //Step2 : 创建余额服务
        BillDimBalanceService balanceService
                = new BillDimBalanceService(new BillDimDataDAOServiceImpl());

        //Step3 : 更新数据
        balanceService.updateBillBalanceByBillDimConfig(configIds, billIds, beginDate, endDate);
    }

    /**
     * Parses yyyy-MM-dd; a missing or empty value gives null.
     */
    private Date str2Date(String value) {
        return EmptyUtil.isNoEmpty(value) ? DateUtils.stringToDate(value, "yyyy-MM-dd") : null;
    }

}
