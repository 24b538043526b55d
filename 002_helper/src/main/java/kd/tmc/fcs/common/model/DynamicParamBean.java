/*
 * Describes one parameter set for a schedule: where it applies (app, business object, operation or
 * job) and its parameter rows. It also builds the key prefix for the dynamic fields generated from
 * those rows.
 */
package kd.tmc.fcs.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * 调度参数定义：应用、业务对象、操作（或调度作业）及其参数，用于动态生成参数字段
 */
public class DynamicParamBean {
    /**
     * 应用id
     */
    private String appId;
    /**
     * 业务对象标识
     */
    private String business;
    /**
     * 操作标识
     */
    private String oper;
    /**
     * 调度作业id
     */
    private String classname;
    /**
     * 参数，未添加时为空
     */
    private List<ParamEntryBean> params;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public List<ParamEntryBean> getParams() {
        return params;
    }

    public void setParams(List<ParamEntryBean> params) {
        this.params = params;
    }

    public void addParams(ParamEntryBean param) {
        // The list is created on the first add, so getParams stays null until a parameter is added
        // or set.
        if (params == null) {
            params = new ArrayList<>(10);
        }
        params.add(param);
    }

    /**
     * 动态字段标识的前缀，字段标识 = 前缀 + 参数编码。
     * 由应用、业务对象、操作、调度作业依次以“_”连接而成，以“-”结尾，取字段标识最后一个“-”之后的部分即参数编码。
     */
    public String getUniqueKey() {
        StringBuilder key = new StringBuilder("p");
        // Empty parts are skipped. Example: app a1, business bill, no operation and job j1 give
        // p_a1_bill_j1-, and parameter code n1 becomes field p_a1_bill_j1-n1.
        for (String part : new String[]{appId, business, oper, classname}) {
            if (StringUtils.isNotEmpty(part)) {
                key.append('_').append(part);
            }
        }
        return key.append('-').toString();
    }
}
