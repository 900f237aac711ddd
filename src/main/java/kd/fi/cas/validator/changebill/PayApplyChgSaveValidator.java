/*
 * Prevents saving a recchg change bill sourced from cas_payapplybill while another unconfirmed
 * change bill already covers one of the same source entries. Qualifying bills are filtered first,
 * and their source entry ids and own ids are gathered. One query on cas_paychgbill then finds
 * other bills that touch those entries and have iscashconfirm '0'. Each bill is matched entry by
 * entry against those rows, and at most one error naming the other bill's number is added per
 * bill.
 */
package kd.fi.cas.validator.changebill;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 支付信息变更单保存时校验：同一付款申请单分录不能存在其他未确认的变更单
 */
public class PayApplyChgSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // 源单为付款申请单的收款信息变更单
        List<ExtendedDataEntity> payApplyChgBills = Arrays.stream(entities)
                .filter(e -> "recchg".equals(e.getDataEntity().getString("chgtype")) &&
                        "cas_payapplybill".equals(e.getDataEntity().getString("sourcetype")))
                .collect(Collectors.toList());
        if (!payApplyChgBills.isEmpty()) {
            // 变更单据关联的源单分录
            Set<Long> sourceEntryIds = payApplyChgBills.stream()
                    .flatMap(d -> d.getDataEntity().getDynamicObjectCollection("entrys").stream())
                    .map(e -> e.getLong("sourceentryid"))
                    .collect(Collectors.toSet());
            // 查询引用这些分录的其他未确认变更单
            Set<Long> chgBillIds = payApplyChgBills.stream().map(p -> p.getDataEntity().getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("entrys.sourceentryid", "in", sourceEntryIds)
                    .and("id", "not in", chgBillIds)
                    .and("iscashconfirm", "=", '0');
            // Each row carries an entry's sourceentryid alongside the bill's id and billno, so the
            // matching below works per source entry.
            DynamicObjectCollection otherChgEntrys = QueryServiceHelper.query("cas_paychgbill",
                    "id,billno,entrys.sourceentryid", filter.toArray());
            // 校验
            for (ExtendedDataEntity payApplyChgBill : payApplyChgBills) {
                DynamicObject dataEntity = payApplyChgBill.getDataEntity();
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    // 从已存在的变更单中，查找同一个分录的报错
                    Optional<DynamicObject> otherChgBillEntryOp = otherChgEntrys.stream()
                            .filter(o -> o.getLong("entrys.sourceentryid") == entry.getLong("sourceentryid"))
                            .findFirst();
                    if (otherChgBillEntryOp.isPresent()) {
                        String msg = ResManager.loadKDString("支付信息变更单已存在，请等待单据（编号%1$s）完成变更后再次发起变更。",
                                "CAS-W-221656", "fi-cas-opplugin", new Object[0]);
                        this.addErrorMessage(payApplyChgBill, String.format(msg, otherChgBillEntryOp.get().getString("billno")));
                        // Stops at the first conflicting entry so each bill gets a single message.
                        break;
                    }
                }
            }
        }
    }
}
