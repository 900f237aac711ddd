/*
 * Blocks un-audit of transfer applications that already have a payment bill generated from them or
 * that are voided. It collects every bill's primary key and finds in one query which of them
 * appear as sourcebillid on cas_paybill. A second pass then reports errors bill by bill.
 */
package kd.fi.cas.validator.transferapply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调拨申请单反审核操作校验器
 *
 */
public class TransferApplyUnAuditValidator extends AbstractValidator {

    public void validate() {
        Set<Object> ids = new HashSet(this.dataEntities.length);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Object sourceBillId = dynamicObject.getPkValue();
            ids.add(sourceBillId);
        }
        Set<Object> srcBillId = new HashSet<>(this.dataEntities.length);
        // One query covers the whole batch instead of one per bill, and only the sourcebillid
        // column is read.
        try (final DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                "sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", ids)}, null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                srcBillId.add(row.get("sourcebillid"));
            }

        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Object sourceBillId = dynamicObject.getPkValue();
            // Matching relies on the keys from getPkValue being equal to the sourcebillid values
            // the query returns.
            if (srcBillId.contains(sourceBillId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("此调拨申请单存在关联的付款处理单，无法进行反审核。", "TransferApplyUnAuditValidator_0", "fi-cas-opplugin", new Object[0]));
            }
            // A voided bill is reported on its own, so one bill can receive both messages.
            if (dynamicObject.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已作废。无法进行业务操作。", "TransferApplyInvalidValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }

    }
}
