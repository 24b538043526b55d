/*
 * Fills the two combo controls of a schedule parameter form and reads stored schedule parameters
 * back as beans. setBussinessComboItems gathers entities for an app and its extension apps. DAP
 * bill entities are accepted directly. Entities bound to those apps in the metadata tables, and
 * source entities of their convert rules, are accepted only after an operation check.
 * setOperateComboItems resolves the entity behind a form number and collects its schedule-plugin
 * operations, push-and-save operations and voucher operations, then captions each key. Both
 * methods use loadAllConvertPaths and getQuerySQL, which builds a placeholder list matching the
 * parameter array sent with each query.
 */
package kd.tmc.fcs.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.constant.ScheduleProposalConstant;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * 为调度参数的 bussiness、operatekey 两个字段设置下拉选项。
 * bussiness 是需要执行任务的实体标识，operatekey 是需要被执行的操作标识。
 */
public class ScheduleBussinessOperateHelper {


    /**
     * 设置单据下拉选
     *
     * @param appId 应用id
     */
    public static void setBussinessComboItems(String appId, IFormView view) {
        // entityNumbers collects the entities offered in the combo; checkEntity holds candidates
        // that must pass an operation check first.
        Set<String> entityNumbers = new HashSet<>(16);
        Set<String> checkEntity = new HashSet<>(16);
        List<String> bizAppIds = new ArrayList<>(10);
        // The given app is searched first, and each extension app id found below is added to the
        // same list.
        bizAppIds.add(appId);
        // 加入以该应用为主应用的扩展应用
        DynamicObjectCollection extBizApps = QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("masterid", "=", appId)});
        for (DynamicObject extBizApp : extBizApps) bizAppIds.add(extBizApp.getString("id"));
        // DAP bill entities go straight into the result without the operation check applied to the
        // other candidates.
        List<String> dapBill = getDapBillEntitys(bizAppIds);
        entityNumbers.addAll(dapBill);
        // One placeholder per app id, e.g. three ids give "(?,?,?)", so the clause lines up with
        // bizAppIds.toArray() passed as query parameters.
        String inClause = getQuerySQL(bizAppIds.size());
        String sql = "SELECT DISTINCT e.fnumber number FROM t_meta_entity e LEFT JOIN t_meta_bizunitrelform b ON e.fid = b.FFORMID WHERE b.FBIZAPPID in " + inClause;
        try (DataSet operateDataset = DB.queryDataSet("queryForOperate", DBRoute.meta, sql, bizAppIds.toArray())) {
            for (Row row : operateDataset) {
                String number = row.getString("number");
                // Entities already accepted as DAP bills are not re-checked; the rest wait in
                // checkEntity.
                if (!entityNumbers.contains(number)) checkEntity.add(number);
            }
        }
        // Only the source side of each convert rule becomes a candidate; target entities are not
        // considered.
        List<ConvertPath> paths = loadAllConvertPaths(bizAppIds);
        for (ConvertPath path : paths) {
            String sourceNumber = path.getSourceEntityNumber();
            if (!entityNumbers.contains(sourceNumber)) checkEntity.add(sourceNumber);
        }
        // A candidate is kept if any of its operations has an opbiz entry containing
        // TmcScheduleTaskExecute, or is a push-and-save operation that has an entry in the form's
        // operation map; otherwise it is dropped.
        if (!checkEntity.isEmpty())
            for (String number : checkEntity) {
                List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(number);
                if (isContainSchedule(ops) || isPushSaveOp(ops)) entityNumbers.add(number);
            }

        // Items follow HashSet iteration order, so the combo order is not stable between calls;
        // each caption is the design form name of the entity.
        List<ComboItem> list = new ArrayList<>(entityNumbers.size());
        for (String business : entityNumbers) {
            ComboItem comboItem = new ComboItem();
            LocaleString name = new LocaleString(FormDesignDao.getDesignFormName(business));
            comboItem.setValue(business);
            comboItem.setCaption(name);
            list.add(comboItem);
        }
        // The view must contain a control keyed "bussiness" that is a ComboEdit, otherwise the
        // cast throws.
        ComboEdit combo = (ComboEdit) view.getControl("bussiness");
        combo.setComboItems(list);
    }

    /**
     * Treats each operation's opbiz value as a list of strings and matches by substring;
     * operations without opbiz are skipped.
     */
    private static boolean isContainSchedule(List<Map<String, Object>> ops) {
        return ops.stream().map(t -> t.get("opbiz")).filter(Objects::nonNull)
                .flatMap(t -> ((List<String>) t).stream()).anyMatch(t -> t.contains("TmcScheduleTaskExecute"));
    }

    /**
     * Each operation is expected to carry a "type"; a match also needs a non-null name for its key
     * in the operation map built from the same list.
     */
    private static boolean isPushSaveOp(List<Map<String, Object>> ops) {
        Map<String, String> operMap = FormDesignDao.getFormOperMap(ops);
        for (Map<String, Object> op : ops) {
            if (op.get("type").equals("pushandsave") && Objects.nonNull(operMap.get(op.get("key")))) return true;
        }
        return false;
    }


    /**
     * 设置操作下拉选
     *
     * @param formId 表单标识
     */
    public static void setOperateComboItems(String formId, IFormView view) {
        // Maps a form design number to its entity number by joining form design, entity and
        // business-unit relation tables on the entity id.
        String sql = "SELECT DISTINCT e.fnumber number, e.fkey oper FROM t_meta_entity e LEFT JOIN t_meta_bizunitrelform b ON e.fid = b.FFORMID left join t_meta_formdesign c on c.fentityid = e.fid WHERE c.fnumber = ?";
        // The handler returns a two-element array: index 0 is the entity number from the first row
        // or null, index 1 is the set of schedule operation keys.
        Object[] dataResult = DB.query(DBRoute.meta, sql, new String[]{formId}, rs -> {
            String realFormId = null;
            Set<String> scheduleOperKeys = new HashSet<>(16);
            while (rs.next()) {
                // realFormId is fixed by the first row, so every row reads that same entity's
                // operations and the set absorbs repeated keys.
                if (null == realFormId) realFormId = rs.getString("number");
                List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(realFormId);
                for (Map<String, Object> op : ops) {
                    Object opbiz = op.get("opbiz");
                    if (opbiz != null) {
                        List<String> opbizList = (List<String>) opbiz;
                        for (String opbizItem : opbizList) {

                            // The break stops scanning one operation's plugins after the first
                            // match, so its key is added once.
                            if (opbizItem.contains("TmcScheduleTaskExecute")) {
                                scheduleOperKeys.add(op.get("key").toString());
                                break;
                            }
                        }
                    }
                }
            }
            Object[] result = new Object[2];
            result[0] = realFormId;
            result[1] = scheduleOperKeys;
            return result;
        });
        // When the query finds no row, formId keeps the value passed in and all later metadata
        // lookups use it directly.
        Object foundFormId = dataResult[0];
        if (foundFormId != null) {
            String formIdValue = foundFormId.toString();
            if (StringUtils.isNotEmpty(formIdValue)) {
                formId = formIdValue;
            }

        }
        Set<String> operKeys = (Set<String>) dataResult[1];
        // Operation key to display name, used below for the combo captions.
        Map<String, String> operMap = FormDesignDao.getFormOperMap(formId);

        // 作为转换路径源单时，加入下推与生成凭证操作
        String bizappId = ((DynamicObject) view.getModel().getValue("bizapp")).getString("id");
        // Only the app currently set in the "bizapp" field is searched for convert rules, not its
        // extension apps; the field must hold a value or getString fails on null.
        List<String> appIds = new ArrayList<>(1);
        appIds.add(bizappId);
        List<ConvertPath> paths = loadAllConvertPaths(appIds);
        List<String> pathBill = new ArrayList<>(paths.size());
        for (ConvertPath path : paths) pathBill.add(path.getSourceEntityNumber());
        boolean hasBuildVoucher = false;
        // When this form is the source of a convert rule in that app, its pushandsave and
        // generatevoucher operations are offered.
        if (pathBill.contains(formId)) {
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            for (Map<String, Object> op : ops) {
                String operKey = op.get("key").toString();
                String type = op.get("type").toString();
                if ("pushandsave".equals(type) || "generatevoucher".equals(type)) operKeys.add(operKey);
            }
        }
        // Voucher operations are added whether or not a convert rule exists, each captioned under
        // its own key.
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
        for (Map<String, Object> op : ops) {
            String operKey = op.get("key").toString();
            String type = op.get("type").toString();
            if ("generatevoucher".equals(type)) {
                hasBuildVoucher = true;
                operKeys.add(operKey);
                // The caption is replaced by the shared voucher text from
                // ScheduleProposalConstant, and hasBuildVoucher suppresses the fallback item added
                // after the loop.
                operMap.put(operKey, ScheduleProposalConstant.getGENVOUCHER());
            }
        }


        List<ComboItem> list = new ArrayList<>(operKeys.size());
        for (String operKey : operKeys) {
            // Empty keys are skipped; a key with no name falls back to itself, e.g. key "audit"
            // with no map entry shows "audit".
            if (operKey.isEmpty()) continue;
            String nameStr = operMap.get(operKey);
            if (StringUtils.isEmpty(nameStr)) {
                nameStr = operKey;
            }
            LocaleString name = new LocaleString(nameStr);
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(operKey);
            comboItem.setCaption(name);
            list.add(comboItem);
        }
        // dapbill 需要增加生成凭证
        if (!hasBuildVoucher && isDapBillEntitys(formId)) {
            // The fallback uses the literal key "generatevoucher" because the form defines no
            // operation of that type.
            ComboItem comboItem = new ComboItem();
            comboItem.setValue("generatevoucher");
            comboItem.setCaption(new LocaleString(ScheduleProposalConstant.getGENVOUCHER()));
            list.add(comboItem);
        }
        // The view must contain a ComboEdit keyed "operatekey".
        ComboEdit combo = (ComboEdit) view.getControl("operatekey");
        combo.setComboItems(list);
    }


    /**
     * Loads fcs_schedule_param with only the listed fields and turns each header into a
     * DynamicParamBean with one ParamEntryBean per entry row, in entry order. A missing bizapp
     * gives an empty app id, a missing classname leaves it unset, and no match gives an empty
     * list.
     */
    public static List<DynamicParamBean> getParamList(QFilter[] qf) {
        String selectors = "bizapp,bussiness,operatekey,classname," +
                "entryentity.id,entryentity.param,entryentity.paramname,entryentity.comboval,entryentity.require," +
                "entryentity.paramval,entryentity.paramdesc,entryentity.paramtype";
        DynamicObject[] paramCol = BusinessDataServiceHelper.load("fcs_schedule_param", selectors, qf);
        List<DynamicParamBean> list = new ArrayList<>(paramCol.length);
        for (DynamicObject paramObj : paramCol) {
            DynamicParamBean model = new DynamicParamBean();
            DynamicObject app = paramObj.getDynamicObject("bizapp");
            model.setAppId((app == null) ? "" : app.getPkValue().toString());
            model.setBusiness(paramObj.getString("bussiness"));
            model.setOper(paramObj.getString("operatekey"));
            DynamicObject classname = paramObj.getDynamicObject("classname");
            if (EmptyUtil.isNoEmpty(classname))
                model.setClassname(classname.getPkValue().toString());
            DynamicObjectCollection entrys = paramObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                ParamEntryBean paramEntry = new ParamEntryBean();
                paramEntry.setId(entry.getString("id"));
                paramEntry.setNumber(entry.getString("param"));
                paramEntry.setName(entry.getString("paramname"));
                paramEntry.setRequire(entry.getBoolean("require"));
                paramEntry.setParamval(entry.getString("paramval"));
                paramEntry.setParamdesc(entry.getString("paramdesc"));
                paramEntry.setParamtype(entry.getString("paramtype"));
                paramEntry.setComboVal(entry.getString("comboval"));
                model.addParams(paramEntry);
            }
            list.add(model);
        }
        return list;
    }


    /**
     * Returns convert rules whose source entity design belongs to one of appIds, excluding FType
     * '2'. Names are joined for the current locale through LEFT JOINs, so they may be null. The
     * result passes through a Set, so the returned list has no defined order.
     */
    private static List<ConvertPath> loadAllConvertPaths(List<String> appIds) {
        String localeId = Lang.get().toString();
        // Only the app ids are bound as parameters, one per placeholder; the locale is written
        // into the text.
        String sql = "SELECT t0.FSourceEntityNumber, t1_l.FName AS FSourceEntityName       ,t0.FTargetEntityNumber, t2_l.FName AS FTargetEntityName       ,t0.FBizAppId       ,t1.FBizAppId AS FSourceBizAppId, t2.FBizAppId AS FTargetBizAppId FROM T_BOTP_ConvertRule t0 LEFT JOIN T_META_EntityDesign t1 ON (t0.FSourceEntityNumber = t1.FNumber) LEFT JOIN T_META_EntityDesign t2 ON (t0.FTargetEntityNumber = t2.FNumber) LEFT JOIN T_META_EntityDesign_L t1_l ON (t0.FSourceEntityNumber = t1_l.FNumber and t1_l.FLocaleId = '" + localeId + "') LEFT JOIN T_META_EntityDesign_L t2_l ON (t0.FTargetEntityNumber = t2_l.FNumber and t2_l.FLocaleId = '" + localeId + "') WHERE t0.FType <> '2' AND t1.FBizAppId in " + getQuerySQL(appIds.size());
        ResultSetHandler<Set<ConvertPath>> action = new ResultSetHandler<Set<ConvertPath>>() {
            @Override
            public Set<ConvertPath> handle(ResultSet rs) throws Exception {
                Set<ConvertPath> paths = new HashSet<>(rs.getRow());
                while (rs.next()) {
                    ConvertPath path = new ConvertPath();
                    path.setSourceEntityNumber(rs.getString("FSourceEntityNumber"));
                    path.setSourceEntityName(rs.getString("FSourceEntityName"));
                    path.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
                    path.setTargetEntityName(rs.getString("FTargetEntityName"));
                    path.setBizAppId(rs.getString("FBizAppId"));
                    path.setSourceBizAppId(rs.getString("FSourceBizAppId"));
                    path.setTargetBizAppId(rs.getString("FTargetBizAppId"));
                    paths.add(path);
                }
                return paths;
            }
        };
        // appIds.toArray() supplies exactly the values for the placeholders at the end of the
        // WHERE clause.
        Set<ConvertPath> convertPaths = DB.query(DBRoute.meta, sql, appIds.toArray(), action);
        return new ArrayList<>(convertPaths);
    }

    /**
     * 判断 是否DAP 单据
     */
    private static boolean isDapBillEntitys(String formId) {
        // True when some ai_dapconfig row has isdap set and a bill entity id equal to formId.
        QFilter qf = new QFilter("isdap", "=", Boolean.TRUE);
        QFilter qf2 = new QFilter("billentity.id", "=", formId);
        return QueryServiceHelper.exists("ai_dapconfig", new QFilter[]{qf, qf2});
    }


    /**
     * 获取dap单据
     */
    public static List<String> getDapBillEntitys(List<String> appIds) {
        // Returns the billentity value of every DAP config whose bill entity belongs to any of the
        // apps; the list can repeat a bill if several configs point at it.
        QFilter qf = new QFilter("isdap", "=", Boolean.TRUE);
        QFilter qf2 = new QFilter("billentity.bizappid", "in", appIds);
        DynamicObjectCollection dapconfigs = QueryServiceHelper.query("ai_dapconfig", "id,isdap,billentity",
                new QFilter[]{qf, qf2});
        ArrayList<String> bills = new ArrayList<>();
        for (DynamicObject dapconfig : dapconfigs) bills.add(dapconfig.getString("billentity"));
        return bills;
    }


    /**
     * Builds a bracketed placeholder list, e.g. size 1 gives "(?)" and size 3 gives "(?,?,?)";
     * size 0 still gives "(?)".
     */
    private static String getQuerySQL(int size) {
        StringBuilder sb = new StringBuilder();
        sb.append("(?");
        for (int i = 0; i < size - 1; i++) sb.append(",?");
        return sb.append(")").toString();
    }

    /**
     * 转换成 Map <number, comboBoxVal>
     */
    public static Map<String, JSONObject> getParamComBoxMap(DynamicParamBean bean) {
        // Maps each parameter number to its combo value, skipping entries without one; null params
        // give an empty map and for a repeated number the first entry wins.
        return Optional.ofNullable(bean.getParams()).orElseGet(Collections::emptyList).stream().filter(t -> Objects.nonNull(t.getComboVal())).collect(Collectors.toMap(ParamEntryBean::getNumber, ParamEntryBean::getComboVal, (p, q) -> p));
    }

}
