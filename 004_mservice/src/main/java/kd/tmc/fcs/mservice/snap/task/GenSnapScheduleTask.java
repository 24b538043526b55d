/*
 * Scheduled job that runs snapshot generation for each enabled snapshot scheme. It loads the
 * schemes in pages of PAGE_SIZE ordered by id and calls GenSnapService.genSnap with type
 * "schedule" for each one. A failing scheme does not stop the run: its name and message are
 * collected, and once all pages are done the job fails with one KDBizException listing every
 * collected error.
 */
package kd.tmc.fcs.mservice.snap.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.mservice.snap.GenSnapService;

/**
 * @description 生成快照--调度任务
 */
public class GenSnapScheduleTask extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(GenSnapScheduleTask.class);
	
	// 每页记录数
	private static final int PAGE_SIZE = 100;

	/**
	 * 生成快照--调度任务
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		logger.info("生成快照调度任务start...");
		// 筛选出启用的方案
		QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
		// 先统计总数，后面按页处理
		int totalCnt = TmcDataServiceHelper.count("fcs_snapscheme", filter.toArray());
		logger.info("生成快照调度任务数量：" + totalCnt);
		// 总页数
		int pages = (totalCnt % PAGE_SIZE == 0) ? (totalCnt / PAGE_SIZE) : (totalCnt / PAGE_SIZE + 1);
		int pageIndex = 0;
		StringBuilder errorMsgs = new StringBuilder(16);
		while(pages > 0) {
			// pageIndex and PAGE_SIZE are the paging arguments; ordering by id keeps page contents
			// consistent between successive loads.
			DynamicObject[] snapSchemes = TmcDataServiceHelper.load("fcs_snapscheme", "number,name,org,plugin,reportform,queryscheme,param_entry.paramname,param_entry.paramtype,param_entry.paramvalue,param_entry.basedatainfo", new QFilter[] {filter}, "id", pageIndex, PAGE_SIZE);
			logger.info("pageIndex: " + pageIndex + "调度任务待生成快照数量：" + snapSchemes.length);
			
			for (DynamicObject snapScheme : snapSchemes) {
				try {
					// A new service is created for each scheme, and each call also overwrites the
					// request context's organization with that scheme's org.
					new GenSnapService().genSnap(snapScheme, "schedule");
				} catch (Exception e) {
					String errorMsg = e.getMessage();
					String schemeName = snapScheme.getString("name");
					// Each failure appends one line made of the scheme name, the localized message
					// with the original error text, and a newline.
					errorMsgs.append(schemeName).append(ResManager.loadKDString("报表生成快照错误，错误信息：%s。", "GenSnapScheduleTask_0", "tmc-fcs-mservice", new Object[]{errorMsg})).append("\n");
				}
			}
			
			// 页数减一，处理下一页
			pages--;
			pageIndex++;
		}
		
		// Thrown only after every page has been processed, so schemes that succeeded earlier in
		// the run are not undone by a later failure.
		if (StringUtils.isNotEmpty(errorMsgs.toString())) {
			throw new KDBizException(errorMsgs.toString());
		}
		logger.info("生成快照调度任务end...");
	}
	
}
