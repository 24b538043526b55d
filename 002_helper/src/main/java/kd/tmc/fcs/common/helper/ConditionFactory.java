/*
 * Decides which bills satisfy a condition made of a filter part and an expression part. init turns
 * the filter rows into a QFilter and keeps the expression text. The filter is applied in a
 * database query, while the expression is evaluated in memory on loaded bills through Expr.test.
 * Both parts stay on the instance between calls, so init must run before runCondition or
 * isMatchCondition, and each new init replaces the old condition.
 */
package kd.tmc.fcs.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 条件执行工厂：按条件（过滤条件+表达式）筛选单据，条件为空时全部满足
 */
public class ConditionFactory {
    /**
     * 条件所属实体标识
     */
    private String entityNumber;
    /**
     * 过滤条件转换的QFilter，无过滤行时为空
     */
    private QFilter qFilter;
    /**
     * 条件表达式，按单逐张计算
     */
    private String expression;

    /**
     * 初始化条件，同一实例可重复初始化
     *
     * @param condition    条件，可为空
     * @param entityNumber 条件所属实体标识
     */
    public void init(CRCondition condition, String entityNumber) {
        // All three fields are reset first, so a re-init with a null condition keeps no filter or
        // expression from an earlier call.
        this.entityNumber = entityNumber;
        this.qFilter = null;
        this.expression = null;
        if (condition == null) {
            return;
        }
        FilterCondition filterCondition = condition.getFilterCondition();
        // A filter condition without rows produces no QFilter, so the filter part then matches
        // everything.
        if (filterCondition != null && EmptyUtil.isNoEmpty(filterCondition.getFilterRow())) {
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                    filterCondition, true);
            filterBuilder.buildFilter();
            qFilter = filterBuilder.getQFilter();
        }
        expression = condition.getExpression();
    }

    /**
     * 筛选满足条件的单据
     *
     * @param billIds 待筛选的单据id
     * @return 满足条件的单据id
     */
    public Set<Long> runCondition(Set<Long> billIds) {
        // With no filter there is no query and only the expression decides. Empty input gives an
        // empty set.
        if (EmptyUtil.isEmpty(billIds) || qFilter == null) {
            return filterByExpression(billIds);
        }
        Set<Long> fitIds = new HashSet<>(billIds.size());
        // The id restriction and the filter are combined, so only ids passing both come back.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id",
                new QFilter[]{new QFilter("id", QCP.in, billIds), qFilter});
        for (DynamicObject row : rows) {
            fitIds.add(row.getLong("id"));
        }
        return filterByExpression(fitIds);
    }

    /**
     * 查询满足条件的单据（分录）金额
     *
     * @param billIds      待筛选的单据id
     * @param amtFieldPath 金额字段，分录字段为 分录标识.字段
     * @param idFieldPath  结果的键字段，分录字段为 分录标识.id
     * @return 键字段值->金额
     */
    public Map<String, BigDecimal> runCondition(Set<Long> billIds, String amtFieldPath, String idFieldPath) {
        Map<String, BigDecimal> result = new HashMap<>(16);
        // 表达式按单据计算，过滤条件按查询行（分录行）计算
        Set<Long> fitIds = filterByExpression(billIds);
        if (fitIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", QCP.in, fitIds));
        if (qFilter != null) {
            filters.add(qFilter);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, idFieldPath + "," + amtFieldPath,
                filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            // If several rows share a key, the later row's amount overwrites the earlier one.
            result.put(row.getString(idFieldPath), row.getBigDecimal(amtFieldPath));
        }
        return result;
    }

    /**
     * 内存中的单据是否满足条件
     *
     * @param bill 单据
     * @return 满足条件则为true
     */
    public boolean isMatchCondition(DynamicObject bill) {
        // Tests the bill in memory with no database access; a failing filter stops the check
        // before the expression runs.
        if (qFilter != null && !qFilter.test(bill)) {
            return false;
        }
        return isMatchExpression(bill);
    }

    /**
     * 按表达式筛选单据，无表达式时原样返回
     */
    private Set<Long> filterByExpression(Set<Long> billIds) {
        if (EmptyUtil.isEmpty(billIds)) {
            return new HashSet<>();
        }
        if (StringUtils.isBlank(expression)) {
            // A copy is returned, so callers can change the result without touching the input set.
            return new HashSet<>(billIds);
        }
        Set<Long> fitIds = new HashSet<>(billIds.size());
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType(entityNumber));
        for (DynamicObject bill : bills) {
            if (isMatchExpression(bill)) {
                fitIds.add(bill.getLong("id"));
            }
        }
        return fitIds;
    }

    /**
     * 单据是否满足表达式，表达式含分录字段时任一分录行满足即满足
     */
    private boolean isMatchExpression(DynamicObject bill) {
        if (StringUtils.isBlank(expression)) {
            return true;
        }
        Map<String, DynamicObject> entryRows = new HashMap<>(4);
        Set<String> entryNames = new LinkedHashSet<>(4);
        // The first pass uses the first row of every entry, and records each entry name the
        // expression touches.
        if (Expr.test(expression, name -> getPathValue(bill, name, entryRows, entryNames))) {
            return true;
        }
        // The names are copied because evaluation inside the loop can add to entryNames. Example:
        // for "entry.amount > 100" on a bill whose rows hold 50 and 200, the first pass sees 50
        // and fails. The loop then pins row 50 (false) and row 200 (true), so the bill matches.
        for (String entryName : new ArrayList<>(entryNames)) {
            // Only head-level collections can be walked here; a collection name found deeper in a
            // path is skipped.
            if (!bill.getDataEntityType().getProperties().containsKey(entryName)) {
                continue;
            }
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entryName)) {
                // Pins this row, so getPathValue returns it instead of the first row wherever this
                // entry is referenced.
                entryRows.put(entryName, entryRow);
                if (Expr.test(expression, name -> getPathValue(bill, name, entryRows, entryNames))) {
                    return true;
                }
            }
            // Unpins the entry before the next one, so later entries are tried with this one back
            // at its first row.
            entryRows.remove(entryName);
        }
        return false;
    }

    /**
     * 取单据上字段路径的值：基础资料取其属性，分录取指定行（未指定时取首行），基础资料值取主键
     */
    private Object getPathValue(DynamicObject bill, String path, Map<String, DynamicObject> entryRows,
            Set<String> entryNames) {
        Object value = bill;
        for (String name : path.split("\\.")) {
            // A null or scalar value before the path ends gives null, for example an empty base
            // data field partway through the path.
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject current = (DynamicObject) value;
            // An unknown field name fails with a business error naming the path and the entity,
            // rather than reading as null.
            if (!current.getDataEntityType().getProperties().containsKey(name)) {
                throw new KDBizException(ResManager.loadKDString("条件表达式中的字段【%1$s】在实体【%2$s】中不存在。",
                        "ConditionFactory_0", "tmc-fcs-common", new Object[]{path, entityNumber}));
            }
            value = current.get(name);
            if (value instanceof DynamicObjectCollection) {
                entryNames.add(name);
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                // A collection resolves to its pinned row, or else its first row; an empty
                // collection gives null.
                value = entryRows.containsKey(name) ? entryRows.get(name) : (rows.isEmpty() ? null : rows.get(0));
            }
        }
        // A final object, such as a base data value, is compared by its primary key.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
