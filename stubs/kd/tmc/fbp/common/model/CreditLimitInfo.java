/*
 * Stand-in for the TMC foundation's confirm or cancel request of a business bill's credit occupation.
 */
package kd.tmc.fbp.common.model;

import java.util.Date;

public class CreditLimitInfo {

    private Long id;
    private String entityName;
    private Long billEntryId;
    private String billno;
    private Date createtime;
    private Long preId;
    private String preEntityName;
    private boolean preOccupy;
    private boolean returnCancel;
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

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getPreId() {
        return preId;
    }

    public void setPreId(Long preId) {
        this.preId = preId;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public boolean isReturnCancel() {
        return returnCancel;
    }

    public void setReturnCancel(boolean returnCancel) {
        this.returnCancel = returnCancel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
