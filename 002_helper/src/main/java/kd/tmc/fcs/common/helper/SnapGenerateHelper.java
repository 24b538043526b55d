/*
 * Builds a report data snapshot without a user opening the report, by driving the report's query
 * plugin and form events directly. It loads the entity metadata and creates the query plugin from
 * its class name. It then builds a query parameter from field defaults and the chosen query
 * scheme, opens a page for the form, and copies scheme and custom filter values into that page's
 * model. Next it fires the verify and before-query events, places the parameter into the plugin,
 * and runs the query. Finally it collects the columns, fires the after-create-column event and
 * saves a copy of the result together with those columns.
 */
package kd.tmc.fcs.common.helper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.QueryEvent;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.FilterSchemeHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcFormHelper;

/**
 * 生成数据快照辅助类
 */
public class SnapGenerateHelper {

    private static final Log logger  = LogFactory.getLog(SnapGenerateHelper.class);
    private static final String FILTER_PREFIX = "filter_";

    /**
     * 生成数据快照
     * @param formId  基础单据
     * @param schemeId  查询方案
     * @param snapNum 数据快照编号
     * @param filters 自定义过滤参数
     * @return DataSet 返回数据
     */
    public static DataSet snapGenerate(String queryPlugin, String formId, String schemeId, QFilter[] filters, String snapNum) throws Throwable {

        logger.info("---------生成数据快照开始，formId: " + formId + " , schemeId: " + schemeId);
        // The metadata is used twice: its fields give the default filter items and its app id goes
        // into the custom parameters.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        //通过反射，获取报表插件
        Class pluginClass = TypesContainer.getOrRegister(queryPlugin.trim());
        // The class must have a public no-argument constructor and extend
        // AbstractReportListDataPlugin, or this line throws. The class name is trimmed first, so
        // spaces around the stored name do not break the lookup.
        AbstractReportListDataPlugin reportPlugin = (AbstractReportListDataPlugin)pluginClass.newInstance();
        //获取基础的报表查询参数
        ReportQueryParam reportQueryParam = getBaseReportQueryParam(formId, schemeId, dataEntityType);
        //填充报表过滤参数到模型，触发插件事件
        String pageId = TmcFormHelper.createPage(formId);
        // The view can only be fetched after createPage has registered the new page id in the
        // current session.
        IFormView formView = SessionManager.getCurrent().getView(pageId);
        // The events receive reportQueryParam itself, and the query runs only after this call. Any
        // listener change to the parameter is therefore part of the query.
        ReportViewPluginProxy pluginProxy = fillValuesAndFireQuery(reportQueryParam, schemeId, formView, filters);
        //将查询参数设置到报表查询插件
        setQueryParam(reportQueryParam, reportPlugin);
        //调用插件query方法查询报表数据
        logger.info("------查询报表数据开始，formId: " + formId + " , schemeId: " + schemeId);
        // The query is given the same parameter object that setQueryParam just put into the
        // plugin's field.
        DataSet ds =  reportPlugin.query(reportQueryParam, null);
        logger.info("------查询报表数据结束，formId: " + formId + " , schemeId: " + schemeId);
        //获取表头信息
        List<AbstractReportColumn> columns = getAllColumns(formView, reportPlugin);

        ReportList listTable = (ReportList) formView.getControl("reportlistap");
        // Listeners receive the same columns list that is then saved with the snapshot.
        pluginProxy.fireAfterCreateColumn(listTable.getKey(), columns, reportQueryParam, null);
        //保存数据快照
        SnapDataHelper.saveDataSet(formId, RequestContext.get().getOrgId(), snapNum, ds.copy(), columns);
        logger.info("---------生成数据快照结束，formId: " + formId + " , schemeId: " + schemeId);
        return ds;
    }

    //将查询参数设置到报表插件
    private static void setQueryParam(ReportQueryParam queryParam, AbstractReportListDataPlugin reportPlugin) throws NoSuchFieldException, IllegalAccessException {
        // The field is looked up on the base class rather than on reportPlugin.getClass(), because
        // getDeclaredField does not search superclasses.
        Field queryParamField = AbstractReportListDataPlugin.class.getDeclaredField("queryParam");
        ReflectionUtils.makeAccessible(queryParamField);
        queryParamField.set(reportPlugin, queryParam);
    }

    //填充报表过滤参数到模型，触发插件事件
    private static ReportViewPluginProxy fillValuesAndFireQuery(ReportQueryParam reportQueryParam, String schemeId, IFormView formView, QFilter[] filters) {
        // The scheme is looked up again here, independently of getBaseReportQueryParam. A missing
        // scheme stops the run with the same business error.
        FilterScheme filterScheme = FilterSchemeHelper.getSchemeById(schemeId);
        if(null == filterScheme) {
            throw new KDBizException(ResManager.loadKDString("没有可用的查询方案。", "SnapGenerateHelper_0", "tmc-fcs-common",  new Object[0]));
        }
        Map<String, Object> filtersMap = SnapDataHelper.getSchemeFilters(filterScheme);
        IDataModel model = formView.getModel();
        //设置查询方案参数
        setSchemeFiltersToModel(filtersMap, model);
        //设置自定义过滤参数
        setCustomFiltersToModel(filters, model);
        ReportViewPluginProxy pluginProxy = (ReportViewPluginProxy)formView.getService(FormViewPluginProxy.class);
        QueryEvent queryEvt = new QueryEvent();
        queryEvt.setQueryParam(reportQueryParam);
        // Verify fires before before-query, matching the order in which the two events are raised
        // here.
        pluginProxy.fireVerifyQuery(queryEvt);
        pluginProxy.fireBeforeQuery(reportQueryParam);
        return pluginProxy;
    }

    /**
     * Only each filter's property and value are used; the compare operator is ignored, so every
     * filter acts as a plain model assignment. An empty array changes nothing.
     */
    private static void setCustomFiltersToModel(QFilter[] filters, IDataModel model) {
        for(int i=0; i<filters.length; i++) {
            model.setValue(filters[i].getProperty(), filters[i].getValue());
        }
    }

    private static void setSchemeFiltersToModel(Map<String, Object> filtersMap, IDataModel model) {
        for (Map.Entry<String, Object> entry : filtersMap.entrySet()) {
            String key = entry.getKey();
            // The "_Type_" entry is skipped, so it is never written to the model as a field value.
            if ("_Type_".equals(key)) {
                continue;
            }
            model.setValue(key, SnapDataHelper.transferFilterValue(filtersMap, key));
        }
    }

    /*
     * 获取所有的列
     */
    private static List<AbstractReportColumn> getAllColumns(IFormView formView, AbstractReportListDataPlugin reportPlugin) throws Throwable {
        ReportList listTable = (ReportList) formView.getControl("reportlistap");
        List<AbstractReportColumn> columns = null;
        try {
            // If getColumns throws, the error is logged and passed on, so no snapshot is saved
            // without its columns.
            columns = reportPlugin.getColumns(
                    listTable.getColumns());
        } catch (Throwable e) {
            // The failure is logged with the form id and then rethrown unchanged to snapGenerate's
            // caller.
            logger.error("获取数据列时失败，fromId：" + formView.getEntityId() + " 错误信息：", e);
            throw e;
        }
        return columns;
    }

    /**
     * 封装基础报表参数，设置默认值到报表查询参数
     * @param formId  基础单据
     * @return ReportQueryParam
     */
    public static ReportQueryParam getBaseReportQueryParam(String formId, String schemeId, MainEntityType dataEntityType) {

        ReportQueryParam param = new ReportQueryParam();
        //设置默认查询参数到报表查询参数
        setDefaultFilterToParam(param, formId, dataEntityType);
        FilterScheme filterScheme = FilterSchemeHelper.getSchemeById(schemeId);
        if(null == filterScheme) {
            throw new KDBizException(ResManager.loadKDString("没有可用的查询方案。", "SnapGenerateHelper_0", "tmc-fcs-common",  new Object[0]));
        }
        try {
            //设置查询方案参数到报表查询参数
            Map<String, Object> filtersMap = SnapDataHelper.getSchemeFilters(filterScheme);
            SnapDataHelper.setSchemeFilterToParam(param, filtersMap);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(ResManager.loadKDString("设置报表查询参数错误。", "SnapGenerateHelper_1", "tmc-fcs-common",  new Object[0]));
        }
        return param;
    }

    /**
     * 设置默认的查询条件
     */
    private static void setDefaultFilterToParam(ReportQueryParam param, String formId, MainEntityType dataEntityType) {
        // Every field of the entity gets a filter item. A BooleanProp gets its default value and
        // every other field gets null. For example, a boolean field whose default is true becomes
        // (name, true), while a text field becomes (name, null).
        Map<String, IDataEntityProperty> fieldsMap = dataEntityType.getFields();
        FilterInfo filterInfo = new FilterInfo();
        for (Map.Entry<String, IDataEntityProperty> entry : fieldsMap.entrySet()) {
            String fieldName = entry.getKey();
	        IDataEntityProperty field = entry.getValue();
            if (field instanceof BooleanProp) {
                filterInfo.addFilterItem(fieldName, ((BooleanProp) field).getDefValue());
            } else {
                filterInfo.addFilterItem(fieldName, null);
            }
        }
        param.setFilter(filterInfo);
        String appId = dataEntityType.getAppId();
        // Initial capacity 4 is enough for the two entries below without resizing.
        Map<String, Object> customParam = new HashMap<>(4);
        customParam.put("formid", formId);
        customParam.put("appid", appId);
        param.setCustomParam(customParam);
    }
}
