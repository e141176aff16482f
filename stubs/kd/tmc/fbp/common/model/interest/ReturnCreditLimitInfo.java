/*
 * Stand-in for the TMC foundation's credit return request.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class ReturnCreditLimitInfo {

    private Long id;
    private String entityName;
    private Long billEntryId;
    private Long bizBillId;
    private Long returnBillId;
    private BigDecimal returnAmt;
    private Map<Long, BigDecimal> entryReturnAmtMap;
    private boolean last;
    private boolean preOccupy;
    private String preEntityName;
    private Date returnTime;
    private Long bizCurreny;
    private String message;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }

    public void setEntryReturnAmtMap(Map<Long, BigDecimal> entryReturnAmtMap) {
        this.entryReturnAmtMap = entryReturnAmtMap;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }

    public Long getBizCurreny() {
        return bizCurreny;
    }

    public void setBizCurreny(Long bizCurreny) {
        this.bizCurreny = bizCurreny;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
