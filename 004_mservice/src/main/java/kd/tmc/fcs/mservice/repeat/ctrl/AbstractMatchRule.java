/*
 * Prepares the data that duplicate-payment matching works on: filterRecord narrows the
 * payment-link records it is given by the rule's source and target conditions, then the deal
 * methods load source bill amounts into srcResult and target bill amounts into targetResult. init
 * must run first, and filterRecord next, because it fills both realDealRecords and
 * entity_targetRuleInfo, which every deal method reads. checkBotpMatchRule comes last, since it
 * compares the head-or-entry markers that the deal methods set. An amount is either one configured
 * field or a JSON list of fields joined by plus or minus operators. The bill passed to init is
 * read from memory, while every other bill is queried, and the class calls none of the deal
 * methods itself.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.TargetEntityRuleInfo;
import kd.tmc.fcs.common.helper.ConditionFactory;

/**
 * 匹配防重复规则的抽象基类，处理匹配前的数据准备
 */
public abstract class AbstractMatchRule implements IMatchRule {
    private static final Log logger = LogFactory.getLog(AbstractMatchRule.class);
    /**
     * 通过支付链路匹配出来的数据
     */
    protected List<DynamicObject> realDealRecords = new ArrayList<>();
    /**
     * 源单id->金额
     */
    protected Map<String, BigDecimal> srcResult = new HashMap<>();
    /**
     * 其他单据id->金额
     */
    protected Map<String, BigDecimal> targetResult = new HashMap<>();
    /**
     * 其他单据的规则
     */
    protected Map<String, TargetEntityRuleInfo> entity_targetRuleInfo = new HashMap<>();
    /**
     * Rule row stored by init; it supplies the source amount settings, the source and target
     * conditions and the subentryentity rows that describe other target entities.
     */
    protected DynamicObject rule;
    /**
     * Number of the config's ctrlentity; records whose destentity equals it use the rule header
     * settings, and only this entity updates targetHeadOrEntry in entry mode.
     */
    protected String targetBillEntity;
    /**
     * Bill under check; its id is compared with each record's destbillpkid, and its in-memory
     * field values are used in place of a query.
     */
    protected DynamicObject targetBill;
    /**
     * Config row; checkBotpMatchRule reads its srcentity number to pick records and its number for
     * the error message.
     */
    protected DynamicObject config;
    /**
     * 源单金额字段来源，表体则为分录标识，表头为head
     */
    String srcHeadOrEntry;
    /**
     * 目标单金额字段来源，表体则为分录标识，表头为head
     */
    String targetHeadOrEntry;

    @Override
    public void init(DynamicObject targetBill, DynamicObject config, DynamicObject rule) {
        // config must carry a ctrlentity reference, because its number is read before any argument
        // is stored.
        DynamicObject entity = config.getDynamicObject("ctrlentity");
        targetBillEntity = entity.getString("number");
        this.targetBill = targetBill;
        this.config = config;
        this.rule = rule;
    }

    /**
     * 源单金额字段在表头上处理方式
     */
    protected void dealSrcBillEntityWithHead() {
        // Marks the source side as header-based, which makes checkBotpMatchRule skip the
        // source-side comparison.
        srcHeadOrEntry = "head";
        // With no records left by filterRecord nothing is queried and srcResult stays as it was.
        if (realDealRecords.size() > 0) {
            // 获取源单信息，查询形成 源单id->源单金额字段
            Map<Long, List<DynamicObject>> srcBillMap =
                    realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getLong("srcbillpkid")));
            String srcField = rule.getString("srcamtfield");
            boolean isMulAmt = rule.getBoolean("issrcmulamt");

            // 查询原单单据字段值
            String srcEntity = srcBillMap.get(srcBillMap.keySet().toArray()[0]).get(0).getString("srcentity");
            if (!isMulAmt) {
                try (DataSet ds = QueryServiceHelper.queryDataSet("querySrcBill", srcEntity, "id," + srcField,
                        new QFilter[]{new QFilter("id", "in", srcBillMap.keySet())}, "")) {
                    for (Row row : ds) {
                        // Keys are source bill ids as strings, so each amount covers the whole
                        // bill.
                        srcResult.put(row.getString("id"), row.getBigDecimal(srcField));
                    }
                }
            } else {
                // 配置了多个字段的加减运算，如合同金额+质保金金额
                String mulAmtRule = rule.getString("srcmulamt_tag");
                List<Map<String, String>> calAmtRule =
                        (List<Map<String, String>>) SerializationUtils.fromJsonString(mulAmtRule, List.class);
                int size = calAmtRule.size();
                String[] fields = new String[size];
                String[] calRules = new String[size];
                StringBuilder sb = new StringBuilder();
                sb.append("id");
                for (int i = 0; i < size; i++) {
                    sb.append(',').append(calAmtRule.get(i).get("F"));
                    fields[i] = calAmtRule.get(i).get("F");
                    // 未配置运算符时默认为+
                    calRules[i] = EmptyUtil.isEmpty(calAmtRule.get(i).get("CR")) ? "+" : calAmtRule.get(i).get("CR");
                }
                try (DataSet ds = QueryServiceHelper.queryDataSet("querySrcBill", srcEntity, sb.toString(),
                        new QFilter[]{new QFilter("id", "in", srcBillMap.keySet())}, "")) {
                    for (Row row : ds) {
                        BigDecimal amt = row.getBigDecimal(fields[0]);
                        // The operator on entry i joins field i+1 onto the running total: for
                        // fields a, b, c with CR '-' on the first entry and blank on the second,
                        // values 100, 30 and 5 give 100 - 30 + 5 = 75.
                        for (int i = 0; i < size - 1; i++) {
                            if ("+".equals(calRules[i])) {
                                amt = amt.add(row.getBigDecimal(fields[i + 1]));
                            } else {
                                amt = amt.subtract(row.getBigDecimal(fields[i + 1]));
                            }
                        }
                        srcResult.put(row.getString("id"), amt);
                    }
                }
            }
            // Logs the collected source amounts after either branch.
            logger.info("超额源单数据：" + srcResult);
        }
    }

    /**
     * 源单金额字段在表体上处理方式
     */
    protected void dealSrcBillEntityWithEntry() {
        // Same guard as the header variant: no records means no query.
        if (realDealRecords.size() > 0) {
            // 获取源单信息，查询形成 源单id->源单明细金额字段
            Map<Long, List<DynamicObject>> srcBillMap =
                    realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getLong("srcbillpkid")));
            // The source entity again comes from the first record of the first group.
            String srcEntity = srcBillMap.get(srcBillMap.keySet().toArray()[0]).get(0).getString("srcentity");
            boolean isMulAmt = rule.getBoolean("issrcmulamt");
            if (!isMulAmt) {
                String srcField = rule.getString("srcamtfield");
                // 获取字段分录标识
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(srcEntity);
                // The metadata parent of the amount field names the entry that owns it; that name
                // becomes the marker checkBotpMatchRule compares and the prefix for the selected
                // columns.
                String srcEntryEntity = entityType.getAllFields().get(srcField).getParent().getName();
                this.srcHeadOrEntry = srcEntryEntity;
                String selectField = srcEntryEntity + ".id," + srcEntryEntity + "." + srcField;

                // 查询原单单据字段值
                try (DataSet ds = QueryServiceHelper.queryDataSet("querySrcBill", srcEntity, selectField,
                        new QFilter[]{new QFilter("id", "in", srcBillMap.keySet())}, "")) {
                    for (Row row : ds) {
                        // Keys are source entry row ids, so each entry line keeps its own amount
                        // instead of a bill total.
                        srcResult.put(row.getString(srcEntryEntity + ".id"), row.getBigDecimal(srcEntryEntity + "." + srcField));
                    }
                }
            } else {
                // 配置了多个字段的加减运算，如合同金额+质保金金额
                String mulAmtRule = rule.getString("srcmulamt_tag");
                List<Map<String, String>> calAmtRule =
                        (List<Map<String, String>>) SerializationUtils.fromJsonString(mulAmtRule, List.class);
                int size = calAmtRule.size();
                String[] fields = new String[size];
                String[] calRules = new String[size];
                String srcEntryEntity = "";
                StringBuilder sb = new StringBuilder();
                sb.append("id");
                for (int i = 0; i < size; i++) {
                    String field = calAmtRule.get(i).get("F");
                    // A field written as prefix.field is an entry column; the last such prefix
                    // found sets the entry whose id keys the result, and fields without a dot are
                    // header columns.
                    if (field.indexOf('.') > 0) {
                        srcEntryEntity = field.substring(0, field.indexOf('.'));
                    }
                    sb.append(',').append(field);
                    fields[i] = field;
                    // 未配置运算符时默认为+
                    calRules[i] = EmptyUtil.isEmpty(calAmtRule.get(i).get("CR")) ? "+" : calAmtRule.get(i).get("CR");
                }
                this.srcHeadOrEntry = srcEntryEntity;
                // Appending the entry id makes the query return one row per entry line, each keyed
                // by that line's id.
                sb.append(',').append(srcEntryEntity).append(".id");
                try (DataSet ds = QueryServiceHelper.queryDataSet("querySrcBill", srcEntity, sb.toString(),
                        new QFilter[]{new QFilter("id", "in", srcBillMap.keySet())}, "")) {
                    for (Row row : ds) {
                        BigDecimal amt = row.getBigDecimal(fields[0]);
                        for (int i = 0; i < size - 1; i++) {
                            if ("+".equals(calRules[i])) {
                                amt = amt.add(row.getBigDecimal(fields[i + 1]));
                            } else {
                                amt = amt.subtract(row.getBigDecimal(fields[i + 1]));
                            }
                        }
                        // Header fields repeat on every entry row, so a header amount is combined
                        // with each line's entry amounts.
                        srcResult.put(row.getString(srcEntryEntity + ".id"), amt);
                    }
                }
            }
            logger.info("超额源单数据：" + srcResult);
        }
    }

    /**
     * 目标单金额字段在表头上的处理方式
     */
    protected void dealTargetBillEntityWithHead() {
        // The target side counts as header-based whenever this method runs, whatever entities are
        // grouped below.
        targetHeadOrEntry = "head";
        // 获取其他目标单信息及其金额字段，查询形成 其他目标单id->其他目标单金额字段
        Map<String, List<DynamicObject>> targetBillMap =
                realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getString("destentity")));
        // 按目标单分组处理，查询形成 其他单据id->其他单据金额字段
        for (Map.Entry<String, List<DynamicObject>> one : targetBillMap.entrySet()) {
            String targetEntity = one.getKey();
            List<DynamicObject> recordList = one.getValue();
            // The rule info was built by dealRuleInfo during filterRecord, which is why
            // filterRecord has to run first.
            TargetEntityRuleInfo ruleInfo = entity_targetRuleInfo.get(targetEntity);
            boolean isMulAmt = ruleInfo.getIsMulAmt();
            if (!isMulAmt) {
                String amtField = ruleInfo.getAmtField();
                Set<Long> ids = recordList.stream().map(o -> o.getLong("destbillpkid")).collect(Collectors.toSet());
                // 目标单如果是本身的话，则直接取值
                if (ids.contains(this.targetBill.getLong("id"))) {
                    ids.remove(this.targetBill.getLong("id"));
                    targetResult.put(this.targetBill.getString("id"), this.targetBill.getBigDecimal(amtField));
                }
                // Skips the query when the bill under check was the only id in the group.
                if (ids.size() > 0) {
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryTargetBill", targetEntity, "id," + amtField,
                            new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                        for (Row row : ds) {
                            targetResult.put(row.getString("id"), row.getBigDecimal(amtField));
                        }
                    }
                }
            } else {
                // 配置了多个字段的加减运算，如合同金额+质保金金额
                String mulAmtRule = ruleInfo.getMulAmt();
                List<Map<String, String>> calAmtRule =
                        (List<Map<String, String>>) SerializationUtils.fromJsonString(mulAmtRule, List.class);
                int size = calAmtRule.size();
                String[] fields = new String[size];
                String[] calRules = new String[size];
                StringBuilder sb = new StringBuilder();
                sb.append("id");
                for (int i = 0; i < size; i++) {
                    sb.append(',').append(calAmtRule.get(i).get("F"));
                    fields[i] = calAmtRule.get(i).get("F");
                    // 未配置运算符时默认为+
                    calRules[i] = EmptyUtil.isEmpty(calAmtRule.get(i).get("CR")) ? "+" : calAmtRule.get(i).get("CR");
                }
                Set<Long> ids = recordList.stream().map(o -> o.getLong("destbillpkid")).collect(Collectors.toSet());
                // 目标单如果是本身的话，则直接取值
                if (ids.contains(targetBill.getLong("id"))) {
                    ids.remove(targetBill.getLong("id"));
                    // Same operator rule as the queried rows: the operator on entry i joins field
                    // i+1, applied to the in-memory bill.
                    BigDecimal amt = targetBill.getBigDecimal(fields[0]);
                    for (int i = 0; i < size - 1; i++) {
                        if ("+".equals(calRules[i])) {
                            amt = amt.add(targetBill.getBigDecimal(fields[i + 1]));
                        } else {
                            amt = amt.subtract(targetBill.getBigDecimal(fields[i + 1]));
                        }
                    }
                    targetResult.put(targetBill.getString("id"), amt);
                }
                if (ids.size() > 0) {
                    // Each queried bill gets one total keyed by its bill id.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryTargetBill", targetEntity, sb.toString(),
                            new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                        for (Row row : ds) {
                            BigDecimal amt = row.getBigDecimal(fields[0]);
                            for (int i = 0; i < size - 1; i++) {
                                if ("+".equals(calRules[i])) {
                                    amt = amt.add(row.getBigDecimal(fields[i + 1]));
                                } else {
                                    amt = amt.subtract(row.getBigDecimal(fields[i + 1]));
                                }
                            }
                            targetResult.put(row.getString("id"), amt);
                        }
                    }
                }
            }
        }

        // Logs the target amounts collected over all entities.
        logger.info("超额目标单数据：" + targetResult);
    }

    /**
     * 目标单金额字段在表体上的处理方式
     */
    protected void dealTargetBillEntityWithEntry() {

        // 获取其他目标单信息及其金额字段，查询形成 其他目标单id->其他目标单金额字段
        Map<String, List<DynamicObject>> targetBillMap =
                realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getString("destentity")));
        // Unlike the header variant, targetHeadOrEntry is not set up front and changes only for
        // the main target entity.
        for (Map.Entry<String, List<DynamicObject>> one : targetBillMap.entrySet()) {
            String targetEntity = one.getKey();
            List<DynamicObject> recordList = one.getValue();
            TargetEntityRuleInfo ruleInfo = entity_targetRuleInfo.get(targetEntity);
            boolean isMulAmt = ruleInfo.getIsMulAmt();
            if (!isMulAmt) {
                String amtField = ruleInfo.getAmtField();
                // 获取字段分录标识
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntity);
                // Metadata gives the entry that owns the amount field, both for reading the
                // in-memory entry collection and for the column prefix.
                String targetEntryEntity = entityType.getAllFields().get(amtField).getParent().getName();
                // checkBotpMatchRule compares this marker only with records of the main target
                // entity, so other entities leave it unchanged.
                if (targetEntity.equals(targetBillEntity)) {
                    this.targetHeadOrEntry = targetEntryEntity;
                }
                Set<Long> ids = recordList.stream().map(o -> o.getLong("destbillpkid")).collect(Collectors.toSet());
                if (ids.contains(targetBill.getLong("id"))) {
                    ids.remove(targetBill.getLong("id"));
                    // For the bill under check, every row in that entry collection gives one
                    // result keyed by its entry id.
                    DynamicObjectCollection targetBillEntry = targetBill.getDynamicObjectCollection(targetEntryEntity);
                    for (DynamicObject oneEntry : targetBillEntry) {
                        targetResult.put(oneEntry.getString("id"), oneEntry.getBigDecimal(amtField));
                    }
                }
                if (ids.size() > 0) {
                    // 代发单按条件筛选后取分录金额
                    if (targetEntity.equals("cas_agentpaybill")) {
                        ConditionFactory factory = new ConditionFactory();
                        factory.init(ruleInfo.getCondition(), targetEntity);
                        Map<String, BigDecimal> entryAmounts = factory.runCondition(ids, targetEntryEntity + "." + amtField, targetEntryEntity + ".id");
                        entryAmounts.entrySet().stream()
                                .forEach(o -> targetResult.put(o.getKey(), o.getValue()));
                    } else {
                        // Other entities get a plain query returning one row per entry line, keyed
                        // by entry id.
                        String selectField = targetEntryEntity + ".id," + targetEntryEntity + "." + amtField;
                        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTargetBill", targetEntity, selectField,
                                new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                            for (Row row : ds) {
                                targetResult.put(row.getString(targetEntryEntity + ".id"), row.getBigDecimal(targetEntryEntity + "." + amtField));
                            }
                        }
                    }
                }
            } else {
                // 配置了多个字段的加减运算，如合同金额+质保金金额
                String mulAmtRule = ruleInfo.getMulAmt();
                List<Map<String, String>> calAmtRule =
                        (List<Map<String, String>>) SerializationUtils.fromJsonString(mulAmtRule, List.class);
                int size = calAmtRule.size();
                String[] fields = new String[size];
                String[] calRules = new String[size];
                // isHeads records, for each field, whether it is a header column (no dot) or an
                // entry column.
                Boolean[] isHeads = new Boolean[size];
                String targetEntryEntity = "";
                StringBuilder sb = new StringBuilder();
                sb.append("id");
                for (int i = 0; i < size; i++) {
                    String field = calAmtRule.get(i).get("F");
                    if (field.indexOf('.') > 0) {
                        targetEntryEntity = field.substring(0, field.indexOf('.'));
                        isHeads[i] = false;
                    } else {
                        isHeads[i] = true;
                    }
                    sb.append(',').append(field);
                    fields[i] = field;
                    // 未配置运算符时默认为+
                    calRules[i] = EmptyUtil.isEmpty(calAmtRule.get(i).get("CR")) ? "+" : calAmtRule.get(i).get("CR");
                }
                // The entry id column keys each queried row; the last dotted prefix found decides
                // which entry that is.
                sb.append(',').append(targetEntryEntity).append(".id");
                if (targetEntity.equals(targetBillEntity)) {
                    this.targetHeadOrEntry = targetEntryEntity;
                }
                Set<Long> ids = recordList.stream().map(o -> o.getLong("destbillpkid")).collect(Collectors.toSet());
                if (ids.contains(targetBill.getLong("id"))) {
                    ids.remove(targetBill.getLong("id"));
                    DynamicObjectCollection targetBillEntry = targetBill.getDynamicObjectCollection(targetEntryEntity);
                    for (DynamicObject oneEntry : targetBillEntry) {
                        // For the bill under check, header fields come from the bill and entry
                        // fields from each row after the prefix is stripped: with fields amount
                        // and entry.fee, CR '-' on the first, a bill amount of 500 and a row fee
                        // of 20 give 480 for that row.
                        BigDecimal amt = isHeads[0] ? targetBill.getBigDecimal(fields[0]) :
                                oneEntry.getBigDecimal(fields[0].substring(fields[0].indexOf('.') + 1));
                        for (int i = 0; i < size - 1; i++) {
                            BigDecimal fieldAmt = isHeads[i + 1] ? targetBill.getBigDecimal(fields[i + 1]) :
                                    oneEntry.getBigDecimal(fields[i + 1].substring(fields[i + 1].indexOf('.') + 1));
                            if ("+".equals(calRules[i])) {
                                amt = amt.add(fieldAmt);
                            } else {
                                amt = amt.subtract(fieldAmt);
                            }
                        }
                        targetResult.put(oneEntry.getString("id"), amt);
                    }
                }
                if (ids.size() > 0) {
                    // The query returns header columns repeated on every entry row, so the formula
                    // reads every field from the row without a head or entry split.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryTargetBill", targetEntity, sb.toString(),
                            new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                        for (Row row : ds) {
                            BigDecimal amt = row.getBigDecimal(fields[0]);
                            for (int i = 0; i < size - 1; i++) {
                                if ("+".equals(calRules[i])) {
                                    amt = amt.add(row.getBigDecimal(fields[i + 1]));
                                } else {
                                    amt = amt.subtract(row.getBigDecimal(fields[i + 1]));
                                }
                            }
                            // Keys are entry row ids, matching the keys used for the in-memory
                            // bill above.
                            targetResult.put(row.getString(targetEntryEntity + ".id"), amt);
                        }
                    }
                }
            }
        }
        logger.info("超额目标单数据：" + targetResult);
    }

    /**
     * 通过校验规则，获取最新匹配结果
     *
     * @param allRecords 通过支付链路关联到的支付记录
     * @return 是否存在实际使用的支付链路
     */
    protected boolean filterRecord(DynamicObject[] allRecords) {
        // Logs the full input before any filtering.
        logger.info("筛选前支付链路：" + Arrays.toString(allRecords));
        // 第一步，按源单的条件筛选
        List<DynamicObject> runRecords = Arrays.asList(allRecords);
        // With a blank source condition, every record passes the first step unchanged.
        String conditionJson = rule.getString("srccondition_tag");
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The source entity comes from the first record, so allRecords must not be empty when
            // a source condition is set.
            String srcEntity = runRecords.get(0).getString("srcentity");
            Set<Long> srcBillIds = new HashSet<>();
            runRecords.forEach(o -> srcBillIds.add(o.getLong("srcbillpkid")));
            ConditionFactory factory = new ConditionFactory();
            factory.init(conditionObj, srcEntity);
            // Only records whose source bill id is in the returned set are kept.
            Set<Long> fitSrcBillIds = factory.runCondition(srcBillIds);

            runRecords = runRecords.stream().filter(o -> fitSrcBillIds.contains(o.getLong("srcbillpkid")))
                    .collect(Collectors.toList());
            logger.info("筛选源单后实际使用的支付链路：" + runRecords);
        }

        // Rule info must exist before the target step, because entities without it are skipped
        // there; a second call overwrites the same keys.
        dealRuleInfo();

        // 第二步，按目标单的条件筛选
        Map<String, List<DynamicObject>> targetBillMap =
                runRecords.stream().collect(Collectors.groupingBy(s -> s.getString("destentity")));
        // One factory is re-initialised for each target entity that has a condition.
        ConditionFactory factory = new ConditionFactory();
        Set<Long> targetBillIds = new HashSet<>();
        for (Map.Entry<String, List<DynamicObject>> one : targetBillMap.entrySet()) {
            String targetEntity = one.getKey();
            // 只处理存在于防重复规则的目标单
            if (!this.entity_targetRuleInfo.containsKey(targetEntity)) {
                continue;
            }
            List<DynamicObject> recordList = one.getValue();
            Set<Long> ids = recordList.stream().map(o -> o.getLong("destbillpkid")).collect(Collectors.toSet());
            // 先不把本身的目标单进行筛选，后面再加回来
            if (ids.contains(targetBill.getLong("id"))) {
                ids.remove(targetBill.getLong("id"));
                targetBillIds.add(targetBill.getLong("id"));
            }
            CRCondition condition = entity_targetRuleInfo.get(targetEntity).getCondition();
            // Without a condition, all ids of the entity are kept.
            if (EmptyUtil.isNoEmpty(condition)) {
                factory.init(condition, targetEntity);
                ids = factory.runCondition(ids);
            }
            targetBillIds.addAll(ids);
        }

        // 第三步，按源单条件与目标单条件的匹配结果筛选出实际使用的支付链路
        realDealRecords = runRecords.stream().filter(o -> targetBillIds.contains(o.getLong("destbillpkid")))
                .collect(Collectors.toList());
        logger.info("筛选后实际使用的支付链路：" + realDealRecords);
        // Returns false when no record survives; the deal methods then have nothing to load.
        return realDealRecords.size() > 0;
    }

    /**
     * 组装目标单规则（主实体+子单据）
     */
    private void dealRuleInfo() {
        // 把目标单实体信息转化为TargetEntityRuleInfo
        TargetEntityRuleInfo targetEntityRuleInfo = new TargetEntityRuleInfo();
        // Settings for the main target entity come from the rule header fields.
        targetEntityRuleInfo.setEntity(targetBillEntity);
        targetEntityRuleInfo.setAmtField(rule.getString("targetamtfield"));
        targetEntityRuleInfo.setAbs(rule.getBoolean("istargetabs"));
        targetEntityRuleInfo.setIsMulAmt(rule.getBoolean("istargetmulamt"));
        targetEntityRuleInfo.setMulAmt(rule.getString("targetmulamt_tag"));
        String conditionJson = rule.getString("targetcondition_tag");
        // A blank targetcondition_tag leaves the condition unset, which filterRecord treats as no
        // target filter.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            targetEntityRuleInfo.setCondition(conditionObj);
        }
        // Keyed by entity number, the same key filterRecord and the deal methods use to look it up
        // by destentity.
        this.entity_targetRuleInfo.put(targetBillEntity, targetEntityRuleInfo);

        // 处理其他目标单规则
        DynamicObjectCollection subRuleCol = rule.getDynamicObjectCollection("subentryentity");
        // Each subentryentity row adds settings for one more target entity; a row naming an entity
        // already present, including the main one, replaces the earlier settings.
        for (DynamicObject subRule : subRuleCol) {
            String otherEntity = subRule.getDynamicObject("othertargetentity").getString("number");
            TargetEntityRuleInfo otherRuleInfo = new TargetEntityRuleInfo();
            otherRuleInfo.setEntity(otherEntity);
            otherRuleInfo.setAmtField(subRule.getString("othertargetamtfield"));
            otherRuleInfo.setAbs(subRule.getBoolean("isotherabs"));
            otherRuleInfo.setIsMulAmt(subRule.getBoolean("isothermulamt"));
            otherRuleInfo.setMulAmt(subRule.getString("othermulamt_tag"));
            String json = subRule.getString("othercondition_tag");
            // As with the main entity, a blank condition leaves this entity unfiltered.
            if (StringUtils.isNotBlank(json)) {
                CRCondition conditionObj = SerializationUtils.fromJsonString(json, CRCondition.class);
                otherRuleInfo.setCondition(conditionObj);
            }
            entity_targetRuleInfo.put(otherEntity, otherRuleInfo);
        }
    }

    /**
     * 检查BOTP数据与防重复规则数据关联方式是否一致
     */
    protected void checkBotpMatchRule() {
        // One flag for all records, but it is tested inside the loop, so the first mismatch
        // throws.
        boolean isOk = true;
        for (DynamicObject record : realDealRecords) {
            // 只校验目标单与源单均为配置中定义实体的记录
            if (!targetBillEntity.equals(record.getString("destentity"))
                    || !config.getDynamicObject("srcentity").getString("number").equals(record.getString("srcentity"))) {
                continue;
            }
            // BOTP关联记录中的源单与目标单标识
            String srcIdProp = record.getString("srcidprop");
            String srcEntryProp = record.getString("srcentryprop");
            String destIdProp = record.getString("destidprop");
            String destEntryProp = record.getString("destentryprop");
            // 如果BOTP的数据，源单和目标单的单据体标识存在空值，则不进行校验，只有BOTP数据中单据体标识都存在才能进行校验
            if (EmptyUtil.isAnyoneEmpty(srcHeadOrEntry, targetHeadOrEntry, srcIdProp, srcEntryProp, destIdProp, destEntryProp)) {
                continue;
            }
            // 1、源单金额字段在表体时，规则单源单单据体标识必须与BOTP中的源单单据体标识一致
            if (!"head".equals(srcHeadOrEntry)
                    && ("head".equals(srcIdProp) || !srcHeadOrEntry.equals(srcEntryProp))) {
                isOk = false;
                logger.info("防重规则与botp不一致1：" + srcHeadOrEntry + "-" + srcIdProp + "-" + srcEntryProp);
            }
            // 2、目标单金额字段在表体时，规则单目标单单据体标识必须与BOTP中的目标单单据体标识一致
            if (!"head".equals(targetHeadOrEntry)
                    && ("head".equals(destIdProp) || !targetHeadOrEntry.equals(destEntryProp))) {
                isOk = false;
                logger.info("防重规则与botp不一致2：" + targetHeadOrEntry + "-" + destIdProp + "-" + destEntryProp);
            }
            // The thrown message carries the config number so the user can tell which rule to
            // reset.
            if (!isOk) {
                String tip = config.getString("number");
                throw new KDBizException(ResManager.loadKDString("【%s】支付防重规则与BOTP维护的关联实体下推方式不一致，请重新设置支付防重规则", "AbstractMatchRule_0", "tmc-fcs-mservice", tip));
            }
        }
    }
}
