/*
 * Adds org-filter defaults, a selection check and post-operation work to the snapshot scheme list.
 * filterContainerInit defaults every common filter field under "org." to the current request's
 * organisation. beforeDoOperation cancels the "gensnap" operation when no row is selected.
 * afterDoOperation then acts only on the primary keys the operation reports as successful. After
 * enable or disable it copies the new status into t_fcs_snapscheme_comb rows. After "gensnap" it
 * builds a manual snapshot for each scheme and shows the collected errors.
 */
package kd.tmc.fcs.formplugin.snap;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fcs.mservice.snap.GenSnapService;

/**
 * @Description: 快照方案
 */
public class SnapSchemeList extends AbstractTmcBillBaseList {

    /**
     * Names of the SQL parameters built in afterDoOperation; the id name gets a numeric suffix for
     * every id after the first.
     */
    private static final String FSNAPSCHEMEID = ":fsnapschemeid";
    private static final String FSCHEMESTATUS = ":fschemestatus";
    /**
     * Operation keys whose successful runs must also update the status of the scheme's child rows.
     */
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            // 手动设置组织条件的默认值
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Any common filter field starting with "org." gets the current organisation id as its
            // default, so the list opens filtered to the user's own organisation.
            if (fieldName.startsWith("org.")) {
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("gensnap", operateKey)) {
            Long schemeId = getSelectedId();
            // With no selected scheme the operation is cancelled, so afterDoOperation never runs
            // "gensnap" without a row.
            if (EmptyUtil.isEmpty(schemeId)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (DISABLE.equals(operateKey) || ENABLE.equals(operateKey)) {
            // Maps the operation key to the stored enable value; any key other than DISABLE here
            // can only be ENABLE.
            String enable = DISABLE.equals(operateKey) ? BaseEnableEnum.DISABLE.getValue() : BaseEnableEnum.ENABLE.getValue();
            OperationResult operationResult = args.getOperationResult();
            // Only primary keys the operation reports as successful are taken, so rows whose
            // enable or disable failed keep their old child status; each key goes through String
            // so any numeric key type becomes a Long.
            List<Long> billIds = operationResult.getSuccessPkIds().stream().map(o -> Long.valueOf(String.valueOf(o))).collect(Collectors.toList());
            // 修改子表状态
            if (!billIds.isEmpty()) {
                List<SqlParameter> params = new ArrayList<>();
                params.add(new SqlParameter(FSCHEMESTATUS, Types.VARCHAR, enable));
                // The status placeholder comes first in the SQL, so its parameter must be added to
                // the list before any id.
                StringBuilder sql = new StringBuilder("update t_fcs_snapscheme_comb set fschemestatus = ? where fsnapschemeid ");
                if (billIds.size() == 1) {
                    sql.append("= ?");
                    params.add(new SqlParameter(FSNAPSCHEMEID, Types.BIGINT, billIds.get(0)));
                } else {
                    // For several ids one placeholder is appended per id, e.g. ids 11, 12, 13 give
                    // "in (?,?,?)" with parameters fsnapschemeid, fsnapschemeid1, fsnapschemeid2
                    // after the status.
                    sql.append("in (?");
                    params.add(new SqlParameter(FSNAPSCHEMEID, Types.BIGINT, billIds.get(0)));
                    for (int i = 1; i < billIds.size(); i++) {
                        sql.append(",?");
                        params.add(new SqlParameter(FSNAPSCHEMEID + i, Types.BIGINT, billIds.get(i)));
                    }
                    sql.append(")");
                }
                // Runs the update on the TMC database route, the same route the rest of the
                // module's tables use.
                DB.execute(DBRouteConst.TMC, sql.toString(), params.toArray());
            }
        }
        if (StringUtils.equals("gensnap", operateKey)) {
            // 手工生成所选方案的快照，失败的方案一并提示错误信息
            StringBuilder errorMsgs = new StringBuilder();
            // Each successful scheme is loaded and processed on its own, so one scheme's failure
            // does not stop snapshots for the rest.
            for (Object schemeId : args.getOperationResult().getSuccessPkIds()) {
                DynamicObject snapScheme = BusinessDataServiceHelper.loadSingle(schemeId, "fcs_snapscheme");
                try {
                    new GenSnapService().genSnap(snapScheme, "manual");
                } catch (KDBizException e) {
                    // Only KDBizException is caught; each failure adds one line with the scheme
                    // name and the exception message, and any other exception ends the loop.
                    errorMsgs.append(snapScheme.getString("name")).append(ResManager.loadKDString("报表生成快照错误，错误信息：%s", "SnapSchemeList_0", "tmc-fcs-formplugin", new Object[]{e.getMessage()})).append("\n");
                }
            }
            // The notification is shown once, after all schemes, and only if at least one scheme
            // failed.
            if (errorMsgs.length() > 0) {
                getView().showErrorNotification(errorMsgs.toString());
            }
        }
    }

}
