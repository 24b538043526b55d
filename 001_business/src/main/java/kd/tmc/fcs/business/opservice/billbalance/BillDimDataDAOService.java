package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;

/**
 * Data access used by the bill-dimension balance service for bill queries, balance lookups,
 * deletes and saves.
 */
public interface BillDimDataDAOService {

    /**
     * Queries the bill entity named in the configuration, using the given fields and filter.
     */
    DataSet queryBillDataSet(String billEntity, String selectFields, QFilter filter);

    /**
     * 查询单据金额数据
     *
     * @param entityNumber 单据实体编码
     * @param selectFields 查询字段
     * @param qFilter 查询条件
     * @return 单据金额数据
     */
    DataSet queryBillAmountDataSet(String entityNumber, String selectFields, QFilter qFilter);

    /**
     * 查询单据初始金额数据
     *
     * @param entityNumber 单据实体编码
     * @param selectFields 查询字段
     * @param qFilter 查询条件
     * @return 单据初始数据
     */
    DataSet queryBillInitAmountDataSet(String entityNumber, String selectFields, QFilter qFilter);

    /**
     * 查询指定日期前最大的单据余额
     *
     * @param billBalEntity 单据余额实体
     * @param lstBillId 单据ID
     * @param beginDate 指定日期
     * @param balanceMapConfig 单据维度余额配置信息
     * @return 单据余额数据
     */
    DataSet queryMaxDateBillBalance(String billBalEntity, List<Long> lstBillId, Date beginDate, BalanceMapConfig balanceMapConfig);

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
    boolean deleteBillBalance(String billBalEntity, List<Long> entityIds, Date beginDate, String billIdProp, String bizDateProp);

    /**
     * 删除单据余额
     *
     * @param billBalEntity 单据余额实体
     * @param entityIds 单据id集合
     * @param billIdProp 配置单据ID属性
     * @return 是否删除成功
     */
    boolean deleteBillBalance(String billBalEntity, Set<Long> entityIds, String billIdProp);

    /**
     * 持久化单据余额数据
     *
     * @param dynamicObjects 动态对象
     * @return  是否持久化成功
     */
    boolean saveBillBalance(List<DynamicObject> dynamicObjects);

    /**
     * Queries freeze amount rows from the entity configured in a freeze entry.
     */
    DataSet queryBillFreezeDataSet(String entityNumber, String selectFields, QFilter filter);

    /**
     * Loads the bill-dimension balance configuration rows, optionally limited to the given ids.
     */
    List<DynamicObject> queryBillDimConfig(List<Long> configIds);
}
