/*
 * Reverse-operation check of a bill against the bills it led to: every bill of the given target
 * entities that was generated from it, directly or through bills in between, must still be
 * temporarily saved (status "A"); otherwise the bill may not be changed this way and the check
 * throws, naming the first such bill.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

public class ValidateReclateOperation {

    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    /** 校验关联目标单据的反向操作 */
    public void targetBillReverseOpValidate(List<String> targetEntities) {
        long billId = bill.getLong("id");
        if (billId == 0L) {
            return;
        }
        String entity = bill.getDataEntityType().getName();
        Map<Long, Map<String, Set<Long>>> targets = CasBotpHelper.getAllTargetBillIdsIncludeIndirect(entity,
                new HashSet<>(targetEntities), Collections.singleton(billId));
        for (Map.Entry<String, Set<Long>> target : targets.getOrDefault(billId, Collections.emptyMap()).entrySet()) {
            String targetEntity = target.getKey();
            for (DynamicObject destBill : QueryServiceHelper.query(targetEntity, "id,billstatus,billno,org.name",
                    new QFilter("id", "in", target.getValue()).toArray())) {
                if (!BillStatusEnum.SAVE.getValue().equals(destBill.getString("billstatus"))) {
                    String billName = bill.getDataEntityType().getDisplayName().getLocaleValue();
                    String targetName = MetadataServiceHelper.getDataEntityType(targetEntity).getDisplayName().getLocaleValue();
                    String destNo = destBill.getString("billno");
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s。",
                            "ValidateReclateOperation_1", "fi-cas-business"), bill.getString("billno"), billName,
                            destBill.getString("org.name"), destNo, targetName, destNo, targetName));
                }
            }
        }
    }
}
