/*
 * Reads pay access data: the link rows of bills, enabled blacklist and whitelist entries, the
 * single enabled control setting, access rules, and access records. getBotpInfo finds every entity
 * whose key contains "_lk", then gathers link rows from the bill header or from each row of the
 * link's parent entry through setCommonMapInfo, which fills one row list and one record map shared
 * by every link. The flag methods reload the enabled fcs_payaccess_set entry on each call and
 * return false when there is none. Most lookups go through TmcDataServiceHelper's cached loads.
 */
package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class PayAccessHelper {

    /**
     * Results are keyed by each bill's primary key value, so bills with the same key keep only the
     * last result.
     */
    public static Map<Object, Object> getBotpInfos(DynamicObject[] bills) {
        Map<Object, Object> botpInfos = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            botpInfos.put(bill.getPkValue(), getBotpInfo(bill));
        }
        return botpInfos;
    }

    /**
     * The result holds "lkList", "isBotp" and, when any link entity exists, "lkinfo" with the
     * collected rows and source details.
     */
    public static Map<String, Object> getBotpInfo(DynamicObject bill) {
        Map<String, Object> map = new HashMap<String, Object>();

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bill.getDynamicObjectType().getName());
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        // A plain substring test is used, so any entity key containing "_lk" counts as a link
        // entity.
        List<String> lkList = allEntities.keySet().stream().filter(s -> s.contains("_lk")).collect(Collectors.toList());
        map.put("lkList", lkList);

        map.put("isBotp", false);
        // One list is shared across all link properties and rows, so each link key in recordMap
        // points to the same list, which holds rows from every link seen so far.
        List<DynamicObject> list = new ArrayList<>();

        Map<String, Object> recordMap = new HashMap<String, Object>(16);
        if (EmptyUtil.isNoEmpty(lkList)) {
            for (String linkProp : lkList) {
                // The header link is read from the bill object itself, and no entry name is
                // recorded for it.
                if (linkProp.equals("billhead_lk")) {
                    setCommonMapInfo(map, bill, linkProp, list, recordMap, null);
                    continue;
                }

                // The link entity's parent names the entry collection on the bill whose rows carry
                // the link rows; only the first match is used.
                List<String> parentNames = mainType.getAllEntities().entrySet().stream()
                        .filter(entity -> entity.getKey().equals(linkProp))
                        .map(entity -> entity.getValue().getParent().getName()).collect(Collectors.toList());
                // A parent that is not a property of the bill's own type is skipped, so no rows
                // are read for that link.
                if (EmptyUtil.isNoEmpty(parentNames)
                        && bill.getDynamicObjectType().getProperties().containsKey(parentNames.get(0))) {
                    DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(parentNames.get(0));
                    for (DynamicObject entryRow : entryRows) {
                        setCommonMapInfo(map, entryRow, linkProp, list, recordMap, parentNames.get(0));
                    }
                }
            }

            // "lkinfo" is stored even when no link rows were found, and is then an empty map.
            map.put("lkinfo", recordMap);

        }
        return map;
    }

    private static void setCommonMapInfo(Map<String, Object> map, DynamicObject dataEntity, String linkProp,
            List<DynamicObject> list, Map<String, Object> recordMap, String entryName) {
        if (dataEntity.getDynamicObjectType().getProperties().containsKey(linkProp)) {
            DynamicObjectCollection lk = dataEntity.getDynamicObjectCollection(linkProp);
            if (lk.size() > 0) {
                // Later links overwrite "entryName" and "srcEntityNumber", so the last link that
                // had rows decides them.
                if (entryName != null) {
                    recordMap.put("entryName", entryName);
                }
                map.put("isBotp", true);
                list.addAll(lk);
                // The stable id is read from the first row of the shared list under linkProp plus
                // "_stableid", for example "billhead_lk_stableid", and is mapped to the source
                // entity number through the table definition.
                if (list.get(0).getDynamicObjectType().getProperties().containsKey(linkProp + "_stableid")) {
                    Long stableId = list.get(0).getLong(linkProp + "_stableid");
                    String srcEntityNumber = EntityMetadataCache.loadTableDefine(stableId).getEntityNumber();
                    recordMap.put("srcEntityNumber", srcEntityNumber);
                }
                recordMap.put(linkProp, list);
            }
        }
    }

    /**
     * True when an enabled blacklist entry exists for the given destination entity number.
     */
    public static boolean isInBlackList(String destEntity) {
        DynamicObject entity = getBlackListByEntity(destEntity);
        return EmptyUtil.isNoEmpty(entity);
    }

    public static DynamicObject getBlackListByEntity(String destEntity) {
        QFilter qFilter = new QFilter("destentity.number", "=", destEntity);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        return TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess_blacklist", qFilter.toArray());
    }

    /**
     * The whitelist is looked up by pay access rule key rather than by entity number.
     */
    public static boolean isInWhiteList(Object pkValue) {
        DynamicObject entity = getWhiteList(pkValue);
        return EmptyUtil.isNoEmpty(entity);
    }

    public static DynamicObject getWhiteList(Object pkValue) {
        QFilter qFilter = new QFilter("payaccess", "=", pkValue);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        return TmcDataServiceHelper.loadSingleFromCache("fcs_repeatctrl_whitelist", qFilter.toArray());
    }

    /**
     * The caller picks the list to search through queryEntity; the same filter on destination
     * entity number and enabled state applies to either list.
     */
    public static Map<Object, DynamicObject> queryWhiteOrBlackListByEntity(Set<String> entityNumbers, String queryEntity) {
        QFilter qFilter = new QFilter("destentity.number", "in", entityNumbers);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        return TmcDataServiceHelper.loadFromCache(queryEntity, qFilter.toArray());
    }

    public static boolean isFullNodeCtrl() {
        DynamicObject ctrlNode = getPayAccessNode();
        if (ctrlNode != null) {
            return ctrlNode.getBoolean("isfulllink");
        }
        return false;
    }

    public static boolean isApiPass() {
        DynamicObject ctrlNode = getPayAccessNode();
        if (ctrlNode != null) {
            return ctrlNode.getBoolean("apipass");
        }
        return false;
    }

    public static boolean isAsync() {
        DynamicObject ctrlNode = getPayAccessNode();
        if (ctrlNode != null) {
            return ctrlNode.getBoolean("async");
        }
        return false;
    }

    public static boolean isAsyncValid() {
        DynamicObject ctrlNode = getPayAccessNode();
        if (ctrlNode != null) {
            boolean isFullLink = ctrlNode.getBoolean("isfulllink");
            boolean isAsync = ctrlNode.getBoolean("async");
            // With isfulllink false the result is true; with isfulllink true it is true only when
            // async is also true; with no enabled setting it is false.
            return !isFullLink || (isFullLink && isAsync);
        }
        return false;
    }

    public static DynamicObject getPayAccessNode() {
        QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        return TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess_set", qFilter.toArray());
    }

    public static Map<Object, DynamicObject> getPayAccessInfo(Set<String> entityNumbers, Set<Object> idSet) {
        QFilter qFilter = new QFilter("destentity.number", "in", entityNumbers);
        qFilter.or("srcentity.number", "in", entityNumbers);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // The exclusion clause is added only for a non-empty id set, so an empty set applies no
        // exclusion.
        if (idSet.size() > 0) {
            qFilter.and("id", "not in", idSet);
        }
        return TmcDataServiceHelper.loadFromCache("fcs_payaccess",
                "id,srcentity,destentity,operate", qFilter.toArray());
    }

    public static Pair<Map<Long, List<DynamicObject>>, List<String>> getPayAccessRecordByDestBills(
            DynamicObject[] bills) {
        // Records are grouped by destination bill key, and source bill keys are returned as
        // strings in record order, with repeats kept.
        Set<Long> idSet = Arrays.stream(bills).map(v -> v.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] payRecords = getPayAccessRecord(idSet);
        Map<Long, List<DynamicObject>> recordsByDestBill = Arrays.stream(payRecords)
                .collect(Collectors.groupingBy(v -> v.getLong("destbillpkid")));
        List<String> srcPkIdList = Arrays.stream(payRecords).map(s -> String.valueOf(s.getLong("srcbillpkid")))
                .collect(Collectors.toList());
        return Pair.of(recordsByDestBill, srcPkIdList);
    }

    public static DynamicObject[] getPayAccessRecord(Set<Long> pks) {
        QFilter qFilter = new QFilter("destbillpkid", "in", pks);
        String selctProp = "id,srcentity,srcentryprop,srcbillpkid,srcbillid,srcidprop,destentity,destentryprop,destbillpkid,destbillid,destidprop,isrepeatresult,isexcessresult,newway,batchno,fulllinkid,success";
        return TmcDataServiceHelper.load("fcs_payaccess_record", selctProp, qFilter.toArray());
    }

    /**
     * Returns only the id of one record for a single destination bill, as a quick existence check.
     */
    public static DynamicObject getPayAccessRecord(Long pk) {
        QFilter qFilter = new QFilter("destbillpkid", "=", pk);
        return QueryServiceHelper.queryOne("fcs_payaccess_record", "id", qFilter.toArray());
    }


    /**
     * Unlike the set-based overload, this matches only destination entities and excludes no ids.
     */
    public static Map<Object, DynamicObject> getPayAccessInfo(String entityNumber) {
        QFilter qFilter = new QFilter("destentity.number", "=", entityNumber);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        return TmcDataServiceHelper.loadFromCache("fcs_payaccess", "id,srcentity,destentity,operate", qFilter.toArray());
    }

    public static DynamicObject getMainEntityInfo(String entityNumber) {
        QFilter filter = new QFilter("number", "=", entityNumber);
        return TmcDataServiceHelper.loadSingleFromCache("bos_billmainentity", filter.toArray());
    }

    public static String getRedisKey() {
        String requestId = RequestContext.get().getRequestId();
        // The key is tied to the current request, so "abc" as the request id gives
        // "abc.src.entity".
        return requestId + ".src.entity";
    }

    public static String getPayaccessNewParam() {
        QFilter qFilter = new QFilter("number", "=", "NEW_PARAM");
        DynamicObject newParam = TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess_newparam", "param",
                qFilter.toArray());
        // If no row numbered NEW_PARAM exists, newParam is null and this call throws
        // NullPointerException.
        return newParam.getString("param");
    }

}
