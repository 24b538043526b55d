// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;
import java.util.Set;

/**
 * One card of a balance model: the model's result (a bank card) or one calculated part (a calc card, which
 * a new bean is).
 */
public class BalanceModelBean {
    private boolean calCard = true;
    private boolean showDetail;
    private String balanceType;
    private String calFormula;
    private String explain;
    private String calBillName;
    private String lastTimeStr;
    private BigDecimal amount;
    private Object currency;
    private String bankType;
    private String bank;
    private String account;
    private String bankLogo;
    private String detailEntity;
    private Set<Long> detailIds;
    private Long companyId;
    private Long accountId;

    public boolean isCalCard() {
        return calCard;
    }

    public void setCalCard(boolean calCard) {
        this.calCard = calCard;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getCalFormula() {
        return calFormula;
    }

    public void setCalFormula(String calFormula) {
        this.calFormula = calFormula;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getCalBillName() {
        return calBillName;
    }

    public void setCalBillName(String calBillName) {
        this.calBillName = calBillName;
    }

    public String getLastTimeStr() {
        return lastTimeStr;
    }

    public void setLastTimeStr(String lastTimeStr) {
        this.lastTimeStr = lastTimeStr;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency;
    }

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public String getDetailEntity() {
        return detailEntity;
    }

    public void setDetailEntity(String detailEntity) {
        this.detailEntity = detailEntity;
    }

    public Set<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(Set<Long> detailIds) {
        this.detailIds = detailIds;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
