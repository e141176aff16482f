/*
 * Stand-in for the TMC foundation's answer to a credit check or occupation.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class CreditLimitF7ResBean {

    private Long creditLimitId;
    private boolean success;
    private String msg;
    private BigDecimal transScale;
    private BigDecimal realBizAmt;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public BigDecimal getTransScale() {
        return transScale;
    }

    public void setTransScale(BigDecimal transScale) {
        this.transScale = transScale;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }
}
