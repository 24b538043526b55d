/*
 * Generates one report snapshot for a snapshot scheme and saves a log row for every run,
 * successful or not. genSnap sets the scheme's organization on the current request context, builds
 * the log and turns the parameter entries into query filters. It then delegates generation to
 * SnapGenerateHelper. The finally block closes the returned DataSet, records elapsed time and run
 * type, and hands the log to saveSnapLog.
 */
package kd.tmc.fcs.mservice.snap;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.SnapLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.SnapGenerateHelper;
import kd.tmc.fcs.common.helper.SnapSchemeHelper;

/**
 * @description 生成快照
 */
public class GenSnapService {

	private static final Log logger = LogFactory.getLog(GenSnapService.class);
	
	/**
	 * @apiNote 生成报表快照，并记录生成日志
	 * @param snapScheme 快照方案
	 * @param type 手工生成还是调度
	 */
	public void genSnap(DynamicObject snapScheme, String type) {
		// Used only to measure elapsed time; the finally block converts the difference to
		// milliseconds.
		long time = System.nanoTime();
		// Created up front so the finally block has a log to save even if a failure happens before
		// createSnapLog replaces it. In that case the log holds only what the catch and finally
		// blocks set.
		SnapLog snapLog = new SnapLog();
		DataSet ds = null;
		try {
			// 1.根据快照方案获取参数，查询字符串，插件等信息			
			// 组织
			Long orgId = snapScheme.getDynamicObject("org").getLong("id");
			// 设置组织
			RequestContext.get().setOrgId(orgId);
			// 查询插件
			String queryPlugin = snapScheme.getString("plugin");
			// 查询方案
			String schemeId = (String) snapScheme.getDynamicObject("queryscheme").getPkValue();
			// 关联的报表
			DynamicObject reportForm = snapScheme.getDynamicObject("reportform");
			
			// 构造日志对象
			snapLog = SnapDataHelper.createSnapLog(snapScheme, reportForm);
			
			String formId = reportForm.getString("number");
			// 参数字段
			DynamicObjectCollection paramEntry = snapScheme.getDynamicObjectCollection("param_entry");
			QFilter[] filters = SnapSchemeHelper.parseFilter(paramEntry);
			
			// 2.生成快照
			ds = SnapGenerateHelper.snapGenerate(queryPlugin, formId, schemeId, filters, snapScheme.getString("number"));
		} catch (Throwable e) {
			// The stack frames are stored as JSON text; saveSnapLog cuts this text for one field
			// and keeps the full text in another.
			snapLog.setException(JSON.toJSONString(e.getStackTrace()));
			logger.error("生成快照数据失败，失败原因：", e);
			// Any Throwable, including a failure while reading the scheme, is rethrown as
			// KDBizException carrying only the original message. The finally block still runs and
			// saves the log.
			throw new KDBizException(ResManager.loadKDString("生成快照数据失败，失败原因：%s。", "GenSnapService_0", "tmc-fcs-mservice", new Object[]{e.getMessage()}));
		} finally {
			// 释放数据
			if (null != ds) {
				// The DataSet is only closed here; nothing in this method reads from it.
				ds.close();
			}
			// 花费时长，单位毫秒
			Long costMs = (System.nanoTime() - time) / 1000 / 1000;
			// Nanoseconds divided twice by 1000 give whole milliseconds. For example, 2,750,000 ns
			// becomes 2 ms because the integer division drops the remainder.
			if (EmptyUtil.isNoEmpty(snapLog)) {
				snapLog.setCosttime(costMs);
				snapLog.setType(type);
			}
			// 保存当前日志
			saveSnapLog(snapLog);
		}
	}
	
	/**
	 * @apiNote 持久化创建日志到数据库
	 */	
	private void saveSnapLog(SnapLog snapLog) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fcs_snaplog");
		log.set("report", snapLog.getReport());
		log.set("snapscheme", snapLog.getSnapScheme());
		log.set("traceid", snapLog.getTraceid());
		log.set("type", snapLog.getType());
		log.set("costtime", snapLog.getCosttime());
		// Only the first 255 characters go into the exception field. A 1,000-character trace is
		// cut to 255, while a 100-character one is kept whole; the full text goes into
		// exception_TAG below.
		log.set("exception", null != snapLog.getException()? snapLog.getException().substring(0, Math.min(255, snapLog.getException().length())) : null);
		log.set("exception_TAG", snapLog.getException());
		// The creator is the current user of the request context, not a value taken from the
		// scheme.
		log.set("creator", RequestContext.get().getCurrUserId());
		log.set("billstatus", BillStatusEnum.SAVE.getValue());
		TmcDataServiceHelper.save(new DynamicObject[] { log });
	}
}
