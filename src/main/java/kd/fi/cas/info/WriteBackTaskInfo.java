/*
 * One write-back task: the bill (id and entity) that writes back to its source bills of the
 * source entity, the task's parameters ("info": the bill itself, ...) and, for a payment bill sent
 * back by a payment schedule, the schedule's return options.
 */
package kd.fi.cas.info;

import java.util.Map;

public class WriteBackTaskInfo {

    private Long billId;
    private String dataEntity;
    private String sourceEntity;
    private Map<String, Object> param;
    private String isPayScheBack;
    private String payScheRelease;
    private String payScheOPType;
    private String delPayApplyBillIds;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public String getIsPayScheBack() {
        return isPayScheBack;
    }

    public void setIsPayScheBack(String isPayScheBack) {
        this.isPayScheBack = isPayScheBack;
    }

    public String getPayScheRelease() {
        return payScheRelease;
    }

    public void setPayScheRelease(String payScheRelease) {
        this.payScheRelease = payScheRelease;
    }

    public String getPayScheOPType() {
        return payScheOPType;
    }

    public void setPayScheOPType(String payScheOPType) {
        this.payScheOPType = payScheOPType;
    }

    public String getDelPayApplyBillIds() {
        return delPayApplyBillIds;
    }

    public void setDelPayApplyBillIds(String delPayApplyBillIds) {
        this.delPayApplyBillIds = delPayApplyBillIds;
    }
}
