/*
 * Holds one target-bill rule for duplicate-prevention checks. It names the entity to read and how
 * to get the amount: either one field, optionally taken as an absolute value, or a multi-field
 * calculation described in mulAmt. It also holds an optional filter condition. It is a plain
 * mutable holder with no validation, so any combination of flags and fields can be set.
 */
package kd.tmc.fcs.common.dao;

import kd.bos.entity.botp.CRCondition;

/**
 * 防重复规则中目标单（主实体及其他目标单）的规则信息
 */
public class TargetEntityRuleInfo {
    /**
     * 目标单实体标识
     */
    private String entity;
    /**
     * 金额字段
     */
    private String amtField;
    /**
     * 金额是否取绝对值
     */
    private boolean abs;
    /**
     * 是否多字段运算取金额
     */
    private boolean isMulAmt;
    /**
     * 多字段运算规则，格式为[{F:字段,CR:运算符}]
     */
    private String mulAmt;
    /**
     * 目标单筛选条件
     */
    private CRCondition condition;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getAmtField() {
        return amtField;
    }

    public void setAmtField(String amtField) {
        this.amtField = amtField;
    }

    public boolean getAbs() {
        return abs;
    }

    public void setAbs(boolean abs) {
        this.abs = abs;
    }

    public boolean getIsMulAmt() {
        return isMulAmt;
    }

    public void setIsMulAmt(boolean isMulAmt) {
        this.isMulAmt = isMulAmt;
    }

    /**
     * The rule text is returned exactly as stored; nothing here parses or checks its format.
     */
    public String getMulAmt() {
        return mulAmt;
    }

    public void setMulAmt(String mulAmt) {
        this.mulAmt = mulAmt;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }
}
