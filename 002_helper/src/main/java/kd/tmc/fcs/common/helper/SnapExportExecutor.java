/*
 * Builds an Excel workbook from one export scheme, with one sheet for each of its snapshot-scheme
 * entries, and uploads it to the temporary file cache, returning the URL. snapExport passes the
 * scheme's name and entries to doExport. doExport creates the workbook and handles each entry in
 * turn. A disabled entry, a missing snapshot or a failure gets a one-cell message sheet. Otherwise
 * addSheet writes a date row, one or two header rows and the body rows. The workbook and the
 * style, currency and base-data caches are instance fields shared by these methods. doExport
 * throws instead of uploading when every entry fails, every entry is disabled, or no entry has a
 * snapshot.
 */
package kd.tmc.fcs.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.model.ExportHeadMapper;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据快照导出执行器
 */
public class SnapExportExecutor {

    private static final Log logger = LogFactory.getLog(SnapExportExecutor.class);
    private static final int DEFAULT_FONT_HEIGHT = 11;
    /**
     * Holds reusable body styles under the keys "body", "int" and "<precision> amount"; each style
     * is created on workbook when it is first needed.
     */
    private Map<String, CellStyle> cellStyleMap = new HashMap<>(8);
    /**
     * Currency lookups keyed "currency" plus the primary key; a null load result is stored, but
     * get then returns null, so that key is loaded again next time.
     */
    private Map<String, DynamicObject> currencyCache = new HashMap<>(8);
    /**
     * Base-data lookups keyed "basedata" plus the key's toString; the entity name is not part of
     * the key.
     */
    private Map<String, DynamicObject> baseDataCache = new HashMap<>(8);

    /**
     * Replaced by a new workbook at the start of doExport; every sheet, style and font method
     * writes into it.
     */
    private XSSFWorkbook workbook;
    private DynamicObject exportScheme;
    private String snapType;
    private Date snapDate;

    public SnapExportExecutor(DynamicObject exportScheme, String snapType, Date snapDate) {
        this.exportScheme = exportScheme;
        this.snapType = snapType;
        this.snapDate = snapDate;
    }

    /**
     * Returns the URL that upload produces from the scheme's "name" and its "snapscheme_entry"
     * rows.
     */
    public String snapExport() {
        String exportName = exportScheme.getString("name");

        DynamicObjectCollection snapSchemeEntry = exportScheme.getDynamicObjectCollection("snapscheme_entry");

        return doExport(exportName, snapSchemeEntry);
    }

    private String doExport(String exportName, DynamicObjectCollection snapSchemeEntry) {

        logger.info(exportName + " 导出开始....");
        workbook = new XSSFWorkbook();

        // Counters compared with the entry count after the loop to decide whether the export as a
        // whole fails.
        int emptySize = 0;
        int disableSize = 0;
        int errorSize = 0;
        int sheetIndex = 0;

        // Collects "sheet: message" lines for failed entries; it is only thrown when every entry
        // failed.
        StringBuilder errorMsg = new StringBuilder(10);
        for (DynamicObject entry : snapSchemeEntry) {
            Long snapSchemeId = (Long) entry.getDynamicObject("snapscheme").getPkValue();
            String schemeStatus = entry.getString("schemestatus");
            String sheetName = entry.getString("exportname");

            logger.info("exportName : " + exportName + " sheetName: " + sheetName +"开始导出...");

            // Any status other than the ENABLE value counts as disabled. The resource text has no
            // %s, so String.format ignores the date argument.
            if (!BaseEnableEnum.ENABLE.getValue().equals(schemeStatus)) {
                disableSize++;
                String description = String.format(ResManager.loadKDString("快照方案已禁用。","SnapExportExecutor_3", "tmc-fcs-common", new Object[] {}), DateUtils.formatString(snapDate, "yyyy-MM-dd"));
                addEmptySheet(sheetName, description, sheetIndex);
                continue;
            }

            // Declared outside the try so the catch block can close a dataset that was obtained
            // before the failure.
            DataSet reportDs = null;
            try {
                //查询数据快照
                reportDs = SnapSchemeHelper.getDataBySnapScheme(snapSchemeId, snapType, snapDate);

                // A null dataset means no snapshot exists for this scheme, type and date.
                if (null == reportDs) {
                    // 未找到快照，提示未找到快照，创建空sheet页
                    emptySize++;
                    String description = String.format(ResManager.loadKDString("未找到%s的数据快照。","SnapExportExecutor_0", "tmc-fcs-common", new Object[] {}), DateUtils.formatString(snapDate, "yyyy-MM-dd"));
                    addEmptySheet(sheetName, description, sheetIndex);
                } else {
                    // 创建sheet，并添加表头表体
                    String formId = entry.getDynamicObject("reportform").getString("number");
                    // On success createBody closes reportDs after reading every row.
                    addSheet(reportDs, sheetName, formId, snapDate, entry.getDynamicObject("snapscheme").getString("number"));
                }
            } catch (Exception e) {
                logger.error("exportName : " + exportName + " sheetName: " + sheetName + " 获取报表数据失败：", e);
                errorSize++;
                if (null != reportDs) {
                    reportDs.close();
                }
                // addEmptySheet first removes any sheet with this name, so a partly written sheet
                // from addSheet is replaced by the error message.
                addEmptySheet(sheetName, e.getMessage(), sheetIndex);
                errorMsg.append(sheetName).append(": ").append(e.getMessage()).append("\n");
            }
            sheetIndex++;

            logger.info("exportName : " + exportName + " sheetName: " + sheetName +"结束导出...");
        }

        // Checked in this order, so a scheme whose entries are all failures reports the collected
        // errors. Mixed outcomes throw nothing. For example, with three entries, two disabled and
        // one without a snapshot, the workbook is still uploaded with three message sheets.
        if (errorSize == snapSchemeEntry.size()) {
            throw new KDBizException(errorMsg.toString());
        } else if (disableSize == snapSchemeEntry.size()) {
            throw new KDBizException(ResManager.loadKDString("导出失败，当前导出方案的所有快照方案都为禁用状态，无法生成数据快照。","SnapExportExecutor_4", "tmc-fcs-common", new Object[] {}));
        } else if (emptySize == snapSchemeEntry.size()) {
            throw new KDBizException(ResManager.loadKDString("导出失败，当前导出方案在指定快照日期未找到任何数据快照，请检查相关快照方案和后台调度。","SnapExportExecutor_2", "tmc-fcs-common", new Object[] {}));
        }
        
        logger.info(exportName + " 导出结束....");

        return upload(exportName);
    }

    /**
     * Writes the description into A1 in bold red, left-aligned, merged across A1:E1 (columns 0 to
     * 4). A sheet with the same name is dropped first, because the workbook rejects duplicate
     * sheet names.
     */
    private void addEmptySheet(String sheetName, String description, int sheetIndex) {
        XSSFSheet sheet = workbook.getSheet(sheetName);
        if (null != sheet) {
            workbook.removeSheetAt(workbook.getSheetIndex(sheet));
        }

        sheet = workbook.createSheet(sheetName);
        XSSFRow headRow = sheet.createRow(0);
        XSSFCell cell = headRow.createCell(0);
        cell.setCellValue(description);
        cell.setCellStyle(getHeadStyle(IndexedColors.RED.getIndex(), HorizontalAlignment.LEFT));
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 4));
    }

    /**
     * Writes row 0 with the snapshot time, then the header rows, then the data. The date row spans
     * the number of leaf columns, counted after grouped headers are flattened.
     */
    private void addSheet(DataSet reportDs, String sheetName, String formId, Date snapDate, String schemeNumber) {
        XSSFSheet sheet = workbook.createSheet(sheetName);
        sheet.setDefaultColumnWidth(20);

        // 获取快照记录，若没有走截面时间
        DynamicObject dataSnap = SnapDataHelper.getDataSnap(formId, null, schemeNumber, snapDate);
        // 读取数据快照配置的报表列
        List<ExportHeadMapper> headers = SnapSchemeHelper.getHeaders(formId, dataSnap);
        // 将需要导出的字段转为map，方案中展示的[字段, ExportHeadMapper]
        Map<String, ExportHeadMapper> headersMap = transListMapperToMap(headers);

        // Uses the snapshot record's createtime when a record exists, otherwise the requested
        // snapDate. For example, headers A, B(b1,b2,b3), C flatten to five columns, so the date
        // row is merged across A1:E1.
        addSnapDateRow(sheet, EmptyUtil.isNoEmpty(dataSnap) ? dataSnap.getDate("createtime") : snapDate, headersMap.size());

        // 创建表头行
        int rowIndex = createHeadRow(sheet, headers, getHeadStyle(IndexedColors.BLACK.getIndex(), HorizontalAlignment.CENTER));

        // 创建表体行
        createBody(sheet, reportDs, headers, getBodyStyle(), rowIndex);
    }

    /**
     * Puts the same label in every cell so the merged range shows it. A one-column row is left
     * unmerged, and zero columns writes no cells.
     */
    private void addSnapDateRow(XSSFSheet sheet, Date snapDate, int colSize) {
        XSSFRow headRow = sheet.createRow(0);

        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String snapDateLabel = ResManager.loadKDString("快照日期：","SnapExportExecutor_5", "tmc-fcs-common", new Object[] {});

        for (int i = 0; i < colSize; i++) {
            XSSFCell cell = headRow.createCell(i);
            cell.setCellValue(snapDateLabel + formater.format(snapDate));

            cell.setCellStyle(getHeadStyle(IndexedColors.RED.getIndex(), HorizontalAlignment.LEFT));
        }
        if (colSize > 1) sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, colSize - 1));

    }

    /**
     * Top-level headers go in row 1, and sub-headers go in row 2 under a parent merged across
     * their columns. Returns the last header row index (1 or 2), and the body starts on the row
     * after it. Example: A, B(b1,b2), C puts A in column 0, B merged over columns 1 to 2 with b1
     * and b2 below, C in column 3, and returns 2.
     */
    private int createHeadRow(XSSFSheet sheet, List<ExportHeadMapper> headers, CellStyle headStyle) {
        // 处理列：单个表头占一列；组合表头在第二行合并，子表头在第三行逐列展示

        int cellNum = 0;
        int rowIndex = 1;
        XSSFRow headRow = sheet.createRow(rowIndex);

        for (ExportHeadMapper mapper : headers) {
            XSSFCell headCell = headRow.createCell(cellNum);
            headCell.setCellValue(mapper.getName());
            headCell.setCellStyle(headStyle);

            // 处理子表头
            if (mapper.hasSubItem()) {
                List<ExportHeadMapper> subItems = mapper.getSubItems();
                // 合并表头
                // 第二个参数起始行数和第三个参数结束行数一致，代表合并为一行
                if (subItems.size() > 1) sheet.addMergedRegion(new CellRangeAddress(1, 1, cellNum, cellNum + subItems.size() - 1));

                // Once any header has sub-items, the returned index stays 2 for the rest of the
                // loop.
                rowIndex = 2;
                // Row 2 is shared by every grouped header, so it is created only once.
                XSSFRow subRow = sheet.getRow(rowIndex);
                if (null == subRow) {
                    subRow = sheet.createRow(rowIndex);
                }
                for (ExportHeadMapper subMapper : subItems) {
                    XSSFCell subCell = subRow.createCell(cellNum);
                    subCell.setCellValue(subMapper.getName());
                    subCell.setCellStyle(headStyle);
                    cellNum += 1;
                }
                // The inner loop already moved cellNum past the sub-items. This undoes one step so
                // the +1 below lands on the next free column.
                cellNum -= 1;
            }
            cellNum += 1;
        }
        return rowIndex;
    }

    /**
     * Column order comes from the same flattening as the header rows, so each value falls under
     * its leaf header. A field the dataset lacks gives an empty cell instead of stopping the
     * sheet.
     */
    private void createBody(XSSFSheet sheet, DataSet reportDs, List<ExportHeadMapper> mappers, CellStyle bodyStyle, int rowIndex) {
        // 遍历数据集
        Iterator<Row> iterator = reportDs.iterator();
        int rowNum = rowIndex;

        Map<String, ExportHeadMapper> headers = transListMapperToMap(mappers);

        while (iterator.hasNext()) {
            Row reportRow = iterator.next();
            // Rows are written from rowIndex + 1, directly below the last header row.
            XSSFRow row = sheet.createRow(rowNum + 1);

            int cellNum = 0;
            for (Map.Entry<String, ExportHeadMapper> entry : headers.entrySet()){
                String field = entry.getKey();
                XSSFCell cell = row.createCell(cellNum);
                Object value;
                try {
                    // Row.get raises AlgoException when the dataset has no such field.
                    value = reportRow.get(field);
                } catch (AlgoException e) {
                    logger.error("设置Excel单元格值错误, field: " + field + "找不到,", e.getMessage());
                    value = null;
                }

                ExportHeadMapper mapper = entry.getValue();

                // 币别金额精度
                int precision = getAmountPrecision(mapper, reportRow);

                setCellValue(cell, value, mapper, precision);

                String fieldType = mapper.getFieldType();
                setCellStyle(cell, fieldType, bodyStyle, precision);

                cellNum += 1;
            }

            rowNum += 1;
        }
        reportDs.close();
    }

    /**
     * Defaults to 2 decimals. For "amount" columns it reads the currency id from the row's
     * currency field and uses that currency's amtprecision. Any failure, such as a missing field,
     * a null id or a missing currency, is logged and the default is kept.
     */
    private int getAmountPrecision(ExportHeadMapper mapper, Row reportRow) {
        int precision = 2;
        if ("amount".equals(mapper.getFieldType())) {
            try {
                String currencyField = mapper.getCurrencyField();
                Object currencyId = reportRow.get(currencyField);

                DynamicObject currency = getCurrency(currencyId);

                precision = (Integer) currency.get("amtprecision");

            } catch (Exception e) {
                logger.error(" 获取币别金额精度错误，", e);
            }
        }
        return precision;
    }

    /**
     * Amount cells get a style for their precision, integer cells the "0" style, and all other
     * cells the shared body style.
     */
    private void setCellStyle(XSSFCell cell, String fieldType, CellStyle bodyStyle, int precision) {
        CellStyle cellStyle = bodyStyle;
        if ("amount".equals(fieldType)) {
            cellStyle = getAmountStyle(precision);
        } else if ("integer".equals(fieldType)) {
            cellStyle = getIntStyle();
        }
        cell.setCellStyle(cellStyle);
    }

    /**
     * 将表头展开为有序map，有子项的表头以其子项代替
     */
    private Map<String, ExportHeadMapper> transListMapperToMap(List<ExportHeadMapper> mappers) {
        // ListOrderedMap keeps insertion order. A parent with sub-items is put and then removed,
        // leaving only its sub-items in its place. A key that is already present keeps its first
        // position and takes the later mapper.
        ListOrderedMap map = new ListOrderedMap();

        for (ExportHeadMapper mapper : mappers) {
            map.put(mapper.getKey(), mapper);
            if (mapper.hasSubItem()) {
                map.remove(mapper.getKey());
                for (ExportHeadMapper subMapper : mapper.getSubItems()) {
                    map.put(subMapper.getKey(), subMapper);
                }
            }
        }

        return map;
    }

    /**
     * 处理不同类型值，设置格式
     */
    private void setCellValue(XSSFCell cell, Object value, ExportHeadMapper mapper, int precision) {

        if (EmptyUtil.isEmpty(value)) {
            cell.setCellValue("");
        } else {
            String fieldType = mapper.getFieldType();
            if ("currency".equals(fieldType)) {
                DynamicObject currencyDO = getCurrency(value);
                cell.setCellValue(currencyDO.getString("name"));
            } else if ("basedata".equals(fieldType) || "user".equals(fieldType)) {
                String baseDataEntity = mapper.getBaseDataEntity();
                // The second getBaseData call is answered from baseDataCache unless the first load
                // returned null.
                cell.setCellValue(EmptyUtil.isEmpty(getBaseData(baseDataEntity, value)) ? "" : getBaseData(baseDataEntity, value).getString("name"));
            } else if (value instanceof Long) {
                cell.setCellValue((Long) value);
            } else if (value instanceof BigDecimal) {
                if ("amount".equals(fieldType)) {
                    cell.setCellValue(((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP).toPlainString());
                } else {
                    cell.setCellValue(((BigDecimal) value).doubleValue());
                }
            } else if (value instanceof Date) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                cell.setCellValue(format.format((Date) value));
            } else if (value instanceof Integer) {
                cell.setCellValue((Integer) value);
            } else if (mapper.isComboField()) {
                List<ValueMapItem> comboItems = mapper.getComboItems();
                // The value is matched as a string against the item values.
                cell.setCellValue(transferComboValue(comboItems, String.valueOf(value)));
            } else if (mapper.isMulComboField()) {
                // 多选下拉框
                List<ValueMapItem> comboItems = mapper.getComboItems();
                cell.setCellValue(transferMulComboValue(comboItems, (String) value));
            } else {
                cell.setCellValue(String.valueOf(value));
            }
        }
    }

    /**
     * Loads only the "name" property of baseDataEntity, once per cache key, unless the load
     * returned null.
     */
    private DynamicObject getBaseData(String baseDataEntity, Object key) {
        String cacheKey = "basedata" + key.toString();
        DynamicObject baseData = baseDataCache.get(cacheKey);
        if (baseData == null) {
            baseData = BusinessDataServiceHelper.loadSingleFromCache(key, baseDataEntity, "name");

            baseDataCache.put(cacheKey, baseData);
        }
        return baseData;
    }


    /**
     * Loads only name and amtprecision from bd_currency, which is what setCellValue and
     * getAmountPrecision read.
     */
    private DynamicObject getCurrency(Object pkValue) {
        String cacheKey = "currency" + pkValue.toString();
        DynamicObject currency = currencyCache.get(cacheKey);
        if (currency == null) {
            currency = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_currency", "name,amtprecision");

            currencyCache.put(cacheKey, currency);
        }
        return currency;
    }


    /**
     * Splits the stored value on commas and emits matching names in the combo items' order, each
     * followed by a space. For example, "B,A" with items A→Alpha and B→Beta gives "Alpha Beta ".
     */
    private String transferMulComboValue(List<ValueMapItem> comboItems, String value) {
        List<String> valueList = Arrays.asList(value.split(","));

        StringBuilder sb = new StringBuilder(10);

        for (ValueMapItem comboItem : comboItems) {
            if (valueList.contains(comboItem.getValue())) {
                sb.append(comboItem.getName().getLocaleValue()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first matching item's localized name, or null when no item matches.
     */
    private String transferComboValue(List<ValueMapItem> comboItems, String value) {
        for (ValueMapItem comboItem : comboItems) {
            if (value.equals(comboItem.getValue())) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return null;
    }

    /**
     * 设置表格边框
     */
    private void setCommonStyle(CellStyle cellStyle) {
        // 单元格边框
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Builds a new style and a new bold font on each call, with thin borders, a solid white fill,
     * wrapped text and the given font colour and alignment; nothing is cached here.
     */
    private CellStyle getHeadStyle(short clr, HorizontalAlignment alignment) {
        CellStyle cellStyle = workbook.createCellStyle();

        // 设置边框
        setCommonStyle(cellStyle);
        // 设置背景为白色
        cellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // 自动换行
        cellStyle.setWrapText(true);

        // 字型
        Font headerFont = workbook.createFont();
        headerFont.setColor(clr);
        headerFont.setBold(true);

        cellStyle.setFont(headerFont);
        // 对齐
        cellStyle.setAlignment(alignment);

        return cellStyle;
    }

    /**
     * Created once per instance and reused for every plain body cell.
     */
    private CellStyle getBodyStyle() {
        String cellKey = "body";
        CellStyle bodyStyle = cellStyleMap.get(cellKey);
        if (bodyStyle == null) {
            bodyStyle = workbook.createCellStyle();
            setCommonStyle(bodyStyle);
            bodyStyle.setFont(getFontStyle());

            cellStyleMap.put(cellKey, bodyStyle);
        }

        return bodyStyle;
    }

    /**
     * Builds the number format by replacing each ".00" with as many zeros as the precision.
     * Precision 4 gives "_(#,##0.0000_);_(-#,##0.0000_)", while precision 0 or less drops the
     * decimals, giving "_(#,##0_);_(-#,##0_)".
     */
    private CellStyle getAmountStyle(int precision) {
        String cellKey = precision + " " + "amount";
        CellStyle amountStyle = cellStyleMap.get(cellKey);

        if (amountStyle == null) {
            amountStyle = workbook.createCellStyle();
            setCommonStyle(amountStyle);

            // 格式
            String format = "_(#,##0.00_);_(-#,##0.00_)";
            format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
            amountStyle.setDataFormat(workbook.createDataFormat().getFormat(format));
            amountStyle.setFont(getFontStyle());
            cellStyleMap.put(cellKey, amountStyle);
        }
        return amountStyle;
    }

    /**
     * Cached under "int"; the "0" format shows whole numbers with no separators.
     */
    private CellStyle getIntStyle() {
        String cellKey = "int";
        CellStyle intStyle = cellStyleMap.get(cellKey);
        if (intStyle == null) {
            intStyle = workbook.createCellStyle();
            setCommonStyle(intStyle);
            // 格式
            intStyle.setDataFormat(workbook.createDataFormat().getFormat("0"));
            intStyle.setFont(getFontStyle());

            cellStyleMap.put(cellKey, intStyle);
        }
        return intStyle;
    }

    /**
     * A new font is created on each call, but it is only called while building a cached body,
     * amount or int style.
     */
    private Font getFontStyle() {
        XSSFFont font = workbook.createFont();
        font.setFontName(ResManager.loadKDString("等线","SnapExportExecutor_6", "tmc-fcs-common", new Object[] {}));
        font.setFontHeight(DEFAULT_FONT_HEIGHT);
        return font;
    }

    /**
     * The file name is exportName, an underscore, a timestamp such as yyyyMMdd_HH'h'mm'm'ss's'
     * with literal h, m and s, then ".xlsx". The whole workbook is written to memory first and
     * then saved to the temporary file cache. Any failure is logged and rethrown as a
     * KDBizException.
     */
    private String upload(String exportName) {
        // 生成文件名
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH'h'mm'm'ss's'");

        String fileName = exportName + "_" + sdf.format(new Date()) + ".xlsx";

        String path;
        try {
            OutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);

            InputStream inputStream = toInputStream(outputStream);
            path = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 5000);
        } catch (Exception e) {
            logger.error("上传临时文件到服务器失败：", e);
            throw new KDBizException(ResManager.loadKDString("上传文件到服务器失败：%s。","SnapExportExecutor_1", "tmc-fcs-common", new Object[] {e.getMessage()}));
        }
        return path;
    }

    /**
     * Works only on a ByteArrayOutputStream, which upload always passes in; copies its bytes into
     * a new input stream.
     */
    private ByteArrayInputStream toInputStream(OutputStream out) {
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        return new ByteArrayInputStream(baos.toByteArray());
    }
}
