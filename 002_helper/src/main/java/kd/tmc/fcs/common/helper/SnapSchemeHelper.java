/*
 * Returns report data for a snapshot scheme record, in one of two modes. In actual mode it takes
 * the scheme's plugin, report form, query scheme and parameter rows, and hands them to
 * SnapGenerateHelper to regenerate and save the data. In history mode it finds the stored snapshot
 * for a date and rebuilds a DataSet from its gzip-compressed, base64-serialized field metadata and
 * rows. It also turns a stored snapshot's serialized column tree into ExportHeadMapper headers for
 * export. Hidden plain columns are left out, and column groups are handled recursively.
 */
package kd.tmc.fcs.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SnapTypeEnum;
import kd.tmc.fcs.common.model.ExportHeadMapper;

/**
 * 生成数据快照方案
 */
public class SnapSchemeHelper {

    private static final Log logger  = LogFactory.getLog(SnapSchemeHelper.class);

    public static DataSet getDataBySnapScheme(Long snapSchemeId, String snapType, Date snapDate) {
        // Only the listed properties are loaded, including the parameter entry sub-fields that
        // parseFilter and getBaseData read.
        DynamicObject snapScheme = TmcDataServiceHelper.loadSingle(snapSchemeId, "fcs_snapscheme",
                "number,reportform,queryscheme,plugin,param_entry.paramname,param_entry.paramtype,param_entry.paramvalue,param_entry.basedatainfo");
        String formId = snapScheme.getDynamicObject("reportform").getString("number");
        // The scheme's own number serves as the snapshot number. It is the key under which actual
        // mode saves a snapshot and by which history mode finds one.
        String schemeNumber = snapScheme.getString("number");

        SnapTypeEnum snapTypeEnum = SnapTypeEnum.getEnumByValue(snapType);
        DataSet ds = null;
        switch (snapTypeEnum) {
            case ACTUAL:
                ds = getActualData(snapScheme, formId, schemeNumber);
                break;
            case HISTORY:
                ds = getHistoryData(formId, snapDate, schemeNumber);
                break;
            // For any enum constant other than ACTUAL and HISTORY, ds stays null and null is
            // returned.
            default:
                break;
        }
        return ds;
    }

    //获取对应时点的历史快照
    private static DataSet getHistoryData(String formId, Date snapDate, String schemeNumber) {
        DataSet ds = null;
        long time = System.nanoTime();
        try {
            DynamicObject dataSnap = SnapDataHelper.getDataSnap(formId, null, schemeNumber, snapDate);
            // If no snapshot exists for the date, no DataSet is built and null is returned.
            if(EmptyUtil.isNoEmpty(dataSnap)) {
                String snapTag = GzipUtils.uncompress(dataSnap.getString("snap_tag"), "UTF-8");
                String fieldsTag = GzipUtils.uncompress(dataSnap.getString("fields_tag"),"UTF-8");
                // The field metadata must be decoded before the rows, because the builder needs a
                // RowMeta built from it.
                Field[] fields = (Field[]) SerializationUtils.deSerializeFromBase64(fieldsTag);
                DataSetBuilder dataSetBuilder = Algo.create(SnapSchemeHelper.class.getName()).createDataSetBuilder(new RowMeta(fields));
                List<Row> rows = (List<Row>)SerializationUtils.deSerializeFromBase64(snapTag);
                // Rows are appended in their stored order, and empty entries are skipped.
                for (Row row : rows) {
                    if (EmptyUtil.isNoEmpty(row)) {
                        dataSetBuilder.append(row);
                    }
                }
                ds = dataSetBuilder.build();
            }
        } catch (Exception e) {
            logger.error("获取历史快照信息失败: ", e);
            throw new KDBizException(ResManager.loadKDString("获取历史快照信息失败：%s。", "SnapSchemeHelper_0", "tmc-fcs-common", new Object[]{e.getMessage()}));
        } finally {
            // Nanoseconds are divided by 1000 twice to get milliseconds; for example,
            // 2,500,000,000 ns logs as 2500 ms. Because this runs in finally, the time is logged
            // on failure as well.
            long costMs = (System.nanoTime() - time) / 1000 / 1000;
            logger.info("历史快照取数耗时：" + costMs + "ms");
        }
        return ds;
    }

    //获取实时数据
    private static DataSet getActualData(DynamicObject snapScheme, String formId, String schemeNumber) {
        DataSet ds;
        long time = System.nanoTime();
        String plugin = snapScheme.getString("plugin");
        DynamicObjectCollection paramEntry = snapScheme.getDynamicObjectCollection("param_entry");
        QFilter[] filters = parseFilter(paramEntry);
        // The query scheme's primary key is cast to String, and SnapGenerateHelper uses it to look
        // up the filter scheme.
        String schemeId = (String)snapScheme.getDynamicObject("queryscheme").getPkValue();
        try {
            // A live fetch also saves a fresh snapshot under the scheme number, because
            // snapGenerate stores its result before returning it.
            ds = SnapGenerateHelper.snapGenerate(plugin, formId, schemeId, filters, snapScheme.getString("number"));
        } catch (Throwable e) {
            logger.error("获取实时快照信息失败: ", e);
            throw new KDBizException(ResManager.loadKDString("获取实时快照信息失败：%s。", "SnapSchemeHelper_1", "tmc-fcs-common", new Object[]{e.getMessage()}));
        } finally {
            long costMs = (System.nanoTime() - time) / 1000 / 1000;
            logger.info("实时快照取数耗时：" + costMs + "ms");
        }
        return ds;
    }

    /**
     * 获取快照的表头信息
     * @param formId 基础单据
     * @param dataSnap 历史快照对象
     * @return 表头信息
     */
    public static List<ExportHeadMapper> getHeaders(String formId, DynamicObject dataSnap) {
        List<ExportHeadMapper> headers = null;
        try {
            // A null or empty snapshot returns null rather than an empty list.
            if (EmptyUtil.isNoEmpty(dataSnap)) {
                String columnTag = GzipUtils.uncompress(dataSnap.getString("columns_tag"), "UTF-8");
                List<AbstractReportColumn> columns = (List<AbstractReportColumn>) SerializationUtils.deSerializeFromBase64(columnTag);
                headers = addReportColumnToHead(columns, formId);
            }
        } catch (Exception e) {
            logger.error(formId + " --获取报表表头信息失败: ", e);
            throw new KDBizException(ResManager.loadKDString("获取报表表头信息失败：%s。", "SnapSchemeHelper_2", "tmc-fcs-common", new Object[]{e.getMessage()}));
        }
        return headers;
    }

    //添加单独数据列到表头
    private static List<ExportHeadMapper> addReportColumnToHead(List<AbstractReportColumn> columns, String formId) {
        // Capacity is the input size even though hidden columns are skipped, so the list may end
        // up smaller.
        List<ExportHeadMapper> mappers = new ArrayList<>(columns.size());
        for (AbstractReportColumn column : columns) {
            // Only ReportColumn and ReportColumnGroup are turned into headers; columns of any
            // other type are dropped silently.
            if (column instanceof ReportColumn) {
                boolean isHide = ((ReportColumn)column).isHide();
                if (isHide) {
                    continue;
                }
                ExportHeadMapper mapper = new ExportHeadMapper();
                String name = column.getCaption().getLocaleValue();
                String key = ((ReportColumn) column).getFieldKey();
                String fieldType = ((ReportColumn) column).getFieldType();
                mapper.setKey(key);
                mapper.setName(name);
                mapper.setFieldType(fieldType);
                // Amount columns keep their currency field, while basedata and user columns get
                // the base entity id from the form metadata.
                if("amount".equals(fieldType)) {
                    mapper.setCurrencyField(( (ReportColumn) column).getCurrencyField());
                } else if ("basedata".equals(fieldType) || "user".equals(fieldType)) {
                    mapper.setBaseDataEntity(getBaseDataEntity(formId, key));
                }
                // MulComboReportColumn is tested first, so a column that is an instance of both
                // types is flagged only as multi-select.
                if (column instanceof MulComboReportColumn) {
                    mapper.setMulComboField(true);
                    mapper.setComboItems(((MulComboReportColumn) column).getComboItems());
                } else if (column instanceof ComboReportColumn) {
                    mapper.setComboField(true);
                    mapper.setComboItems(((ComboReportColumn) column).getComboItems());
                }
                mappers.add(mapper);
            } else if (column instanceof ReportColumnGroup) {
                // Groups are not checked for isHide, but the recursive call below still drops
                // their hidden child columns.
                ExportHeadMapper mapper = new ExportHeadMapper();
                String name = column.getCaption().getLocaleValue();
                // 组合列没fieldType
                String key = ((ReportColumnGroup) column).getFieldKey();
                mapper.setKey(key);
                mapper.setName(name);
                List<AbstractReportColumn> subColumns = ((ReportColumnGroup) column).getChildren();
                // 递归调用此方法
                mapper.setSubItems(addReportColumnToHead(subColumns, formId));
                mappers.add(mapper);
            }
        }
        return mappers;
    }

    /*
     * 获取基础数据字段的基础数据单据
     */
    private static String getBaseDataEntity(String formId, String field) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> fieldsMap = dataEntityType.getFields();
        // The key must name a BasedataProp in formId's entity; otherwise the cast fails or prop is
        // null.
        BasedataProp prop = (BasedataProp)fieldsMap.get(field);
        return prop.getBaseEntityId();
    }

    /**
     *  解析过滤参数
     * @param paramEntry 参数实体
     * @return QFilter[] 过滤参数
     */
    public static QFilter[] parseFilter(DynamicObjectCollection paramEntry) {
        List<QFilter> filters = new ArrayList<>();
        // Each entry becomes one equality QFilter, in entry order, and an empty collection yields
        // an empty array.
        for (DynamicObject entry : paramEntry) {
            String paramName = entry.getString("paramname");
            String paramType = entry.getString("paramtype");
            Object paramValue;
            if ("8".equals(paramType)) {
                paramValue = getBaseData(entry);
            } else if ("7".equals(paramType)) {
                // Boolean.valueOf returns true only for "true" in any letter case; any other text,
                // including null, gives false.
                paramValue = Boolean.valueOf((String) entry.get("paramvalue"));
            } else {
                paramValue = entry.get("paramvalue");
            }
            QFilter filter = new QFilter(paramName, "=", paramValue);
            filters.add(filter);
        }
        return filters.toArray(new QFilter[0]);
    }

    //获取基础数据参数
    private static DynamicObject getBaseData(DynamicObject entry) {
        String baseDataInfo = entry.getString("basedatainfo");
        // The JSON must hold a "basedatavalue" object with "number", used as the entity name, and
        // "id". A non-numeric id makes Long.valueOf throw NumberFormatException.
        JSONObject baseDataJson = JSON.parseObject(baseDataInfo);
        JSONObject baseDataValue = baseDataJson.getJSONObject("basedatavalue");
        String entityName = baseDataValue.getString("number");
        String id = baseDataValue.getString("id");
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), entityName);
    }
}
