/*
 * Stand-in for the TMC foundation's credit use request: what a business bill asks of a credit limit.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {

    private Long creditLimitId;
    private String creditLimitNo;
    private Long orgId;
    private Long currencyId;
    private Long creditTypeId;
    private BigDecimal bizAmt;
    private BigDecimal maxAmt;
    private BigDecimal creditRatio;
    private Date startDate;
    private Date endDate;
    private Long pkId;
    private String entityName;
    private String sourceType;
    private Long sourceBillId;
    private Long sourceBillEntryId;
    private Boolean preOccupy;
    private boolean part;
    private String creditFinType;
    private Long creditVariety;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Boolean getPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(Boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public boolean isPart() {
        return part;
    }

    public void setPart(boolean part) {
        this.part = part;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(Long creditVariety) {
        this.creditVariety = creditVariety;
    }
}
