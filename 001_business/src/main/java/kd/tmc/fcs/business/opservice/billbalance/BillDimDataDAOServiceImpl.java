/*
 * Data access behind the bill balance service, built on the platform query, delete, save and
 * cached-load helpers. Each query returns a DataSet named after its method and entity. Deletes and
 * saves go through chunks of the list made with SPLIT_SIZE, so a single filter or save call is not
 * handed the whole list. queryMaxDateBillBalance reads the balances dated before a start date, and
 * the date-bounded delete removes rows from that date on.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;

public class BillDimDataDAOServiceImpl implements BillDimDataDAOService {

    /**
     * Chunk size used when splitting id lists for delete filters and object lists for save calls.
     */
    private final static int SPLIT_SIZE = 1000;

    @Override
    public DataSet queryBillDataSet(String billEntity, String selectFields, QFilter filter) {
        // The entity number is appended to the query name after queryBillDataSet_. A null filter
        // is passed on as null filters rather than dereferenced.
        return QueryServiceHelper.queryDataSet(String.format("queryBillDataSet_%s", billEntity),
                billEntity, selectFields, (filter != null) ? filter.toArray() : null, null);
    }

    @Override
    public DataSet queryBillAmountDataSet(String entityNumber, String selectFields, QFilter qFilter) {
        // The filter is dereferenced directly here, so callers must pass a non-null QFilter.
        return QueryServiceHelper.queryDataSet(String.format("queryBillAmountDataSet_%s", entityNumber),
                entityNumber, selectFields, qFilter.toArray(), null);
    }

    public DataSet queryBillInitAmountDataSet(String entityNumber, String selectFields, QFilter qFilter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillInitAmountDataSet_%s", entityNumber),
                entityNumber, selectFields, qFilter.toArray(), null);
    }

    /**
     * 查询指定日期前最大的单据余额
     *
     * @param billBalEntity 单据余额实体
     * @param lstBillId 单据ID
     * @param beginDate 指定日期
     * @param balanceMapConfig 单据维度余额配置信息
     * @return 单据余额数据
     */
    public DataSet queryMaxDateBillBalance(String billBalEntity, List<Long> lstBillId, Date beginDate,
                                           BalanceMapConfig balanceMapConfig) {
        // Only balance rows strictly before beginDate for the listed bills are read. Rows dated on
        // beginDate fall in the range that the date-bounded deleteBillBalance removes, which is
        // bizDate >= beginDate.
        QFilter qFilter = new QFilter(balanceMapConfig.getBizDateProp(), "<", beginDate)
                .and(balanceMapConfig.getBillIdProp(), "in", lstBillId);
        String selectProps = String.join(",", Arrays.asList(balanceMapConfig.getBillIdProp(),
                balanceMapConfig.getBizDateProp(), balanceMapConfig.getAmountProp(),
                balanceMapConfig.getValiBalanceProp()));
        // The freeze balance is read too where the balance entity has it: it seeds the freeze total.
        if (EntityMetadataCache.getDataEntityType(billBalEntity).getProperties().containsKey(balanceMapConfig.getFreezeBalanceProp())) {
            selectProps += "," + balanceMapConfig.getFreezeBalanceProp();
        }
        // Sorting by bill id ascending, then date descending, puts each bill's latest earlier
        // balance first. For example, for one bill with rows on day 3 and day 9, the day 9 row
        // comes first.
        String orderBy = String.format("%s asc, %s desc", balanceMapConfig.getBillIdProp(),
                balanceMapConfig.getBizDateProp());
        return QueryServiceHelper.queryDataSet("queryMaxDateBillBalance", billBalEntity,
                selectProps, qFilter.toArray(), orderBy);
    }

    /**
     * 删除指定日期后的单据余额
     *
     * @param billBalEntity 单据余额实体
     * @param entityIds 单据id集合
     * @param beginDate 开始日期
     * @param billIdProp 配置单据ID属性
     * @param bizDateProp 配置业务日期属性
     * @return 是否删除成功
     */
    public boolean deleteBillBalance(String billBalEntity, List<Long> entityIds, Date beginDate,
                                     String billIdProp, String bizDateProp) {
        // Each chunk returned by ListUtils.splitList with SPLIT_SIZE gets its own filter and its
        // own delete call.
        List<List<Long>> lstSplitBillId = ListUtils.splitList(entityIds, SPLIT_SIZE);
        for (List<Long> lstBillId : lstSplitBillId) {
            QFilter qFilter = new QFilter(billIdProp, "in", lstBillId)
                    .and(bizDateProp, ">=", beginDate);
            DeleteServiceHelper.delete(billBalEntity, qFilter.toArray());
        }
        // Returns true whatever number of rows each delete removed.
        return true;
    }

    /**
     * 删除单据余额
     *
     * @param billBalEntity 单据余额实体
     * @param entityIds 单据id集合
     * @param billIdProp 配置单据ID属性
     * @return 是否删除成功
     */
    public boolean deleteBillBalance(String billBalEntity, Set<Long> entityIds, String billIdProp) {
        // An empty id set returns false before any delete is issued.
        if (EmptyUtil.isEmpty(entityIds)) {
            return false;
        }
        // The set is copied into a list because splitList is called with a list here.
        List<List<Long>> lstSplitBillId = ListUtils.splitList(new ArrayList<>(entityIds), SPLIT_SIZE);
        for (List<Long> lstBillId : lstSplitBillId) {
            DeleteServiceHelper.delete(billBalEntity, new QFilter(billIdProp, "in", lstBillId).toArray());
        }
        return true;
    }

    /**
     * 持久化单据余额数据
     *
     * @param dynamicObjects 动态对象
     * @return  是否持久化成功
     */
    public boolean saveBillBalance(List<DynamicObject> dynamicObjects) {
        // Objects are saved one chunk per SaveServiceHelper.save call, and true is returned once
        // every chunk has been passed to save.
        List<List<DynamicObject>> lstSplitObject = ListUtils.splitList(dynamicObjects, SPLIT_SIZE);
        for (List<DynamicObject> objects : lstSplitObject) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[]{}));
        }
        return true;
    }

    @Override
    public DataSet queryBillFreezeDataSet(String entityNumber, String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillFreezeDataSet_%s", entityNumber),
                entityNumber, selectFields, filter.toArray(), null);
    }

    @Override
    public List<DynamicObject> queryBillDimConfig(List<Long> configIds) {
        // Only enabled configurations are loaded. The id restriction is added only when ids are
        // given, so null or empty configIds loads every enabled configuration.
        QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        if (EmptyUtil.isNoEmpty(configIds)) {
            qFilter.and("id", "in", configIds);
        }
        // Loads through the platform cache, keyed by id. The map's values are copied into a new
        // list, so the returned list is separate from the map.
        Map<Object, DynamicObject> billDimMap = BusinessDataServiceHelper.loadFromCache(
                "fcs_billdimbalance", qFilter.toArray());
        return new ArrayList<>(billDimMap.values());
    }
}
