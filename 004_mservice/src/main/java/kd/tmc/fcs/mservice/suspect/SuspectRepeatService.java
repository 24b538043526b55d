/*
 * Entry points for generating suspected duplicates and writing confirmation results back. Each
 * call logs, creates a fresh SuspectRepeatServiceImpl and passes its arguments through unchanged,
 * so no state is kept between calls.
 */
package kd.tmc.fcs.mservice.suspect;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 疑似防重服务入口
 * 委托 SuspectRepeatServiceImpl 处理
 */
public class SuspectRepeatService {

    private static final Log logger = LogFactory.getLog(SuspectRepeatService.class);


    public void  suspectRepeatGen(String targetEntity, List<Long> billIds, String operationKey, String checkEntityParam ){
        logger.info("调用疑似防重生成服务方法");
        SuspectRepeatServiceImpl service = new SuspectRepeatServiceImpl();
        service.suspectRepeatGen(targetEntity, billIds, operationKey, checkEntityParam);
        logger.info("调用疑似防重生成服务结束");
    }

    /**
     * The confirmed bill id sets, grouped by key, and the confirmation status go straight to the
     * implementation.
     */
    public void  updateSuspectRepeatInfo(List<Long> billIds,Map<String, Set<Long>> confirmBillls,String confirmStatu ){
        logger.info("调用疑似防重反写服务");
        SuspectRepeatServiceImpl service = new SuspectRepeatServiceImpl();
        service.updateSuspectRepeatInfo(billIds, confirmBillls, confirmStatu);
        logger.info("调用疑似防重反写服务");
    }

}
