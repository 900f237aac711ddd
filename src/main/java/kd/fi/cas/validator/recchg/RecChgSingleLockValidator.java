/*
 * Before a receipt-change bill is saved or submitted, requests mutex locks on the source receipt
 * bills of the whole batch in one call and rejects bills whose source is already locked. For bills
 * that got a lock, it also rejects them when another change bill for the same source, outside this
 * batch, has status A or B. In a finally block, the source ids that were locked successfully are
 * written as JSON into the option variable lockSourceSuccessKeys for later steps of the operation
 * to read, even if a check throws.
 */
package kd.fi.cas.validator.recchg;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款变更发起时单据锁定校验器
 */
public class RecChgSingleLockValidator extends AbstractValidator {

    /**
     * Ensures id, sourcebillid and sourcebillnumber are loaded on the data entities, since
     * validate reads all three.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("sourcebillid");
        propertys.add("sourcebillnumber");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] recChgExBills = getDataEntities();
        // Empty source ids are dropped and duplicates removed, so each source bill is locked once;
        // strings match the keys of the lock result.
        List<String> sourceBillStrIds = Arrays.stream(recChgExBills).map(r -> r.getDataEntity().getLong("sourcebillid"))
                .filter(EmptyUtil::isNoEmpty).map(String::valueOf).distinct()
                .collect(Collectors.toList());
        // 相关单据加锁成功集合
        List<ExtendedDataEntity> lockSuccessBills = new ArrayList<>(recChgExBills.length);
        Map<String, Boolean> lockResultMap = null;
        try {
            //按源单id批量申请互斥锁，并获取各源单的加锁结果
            lockResultMap = MutexServiceHelper.batchRequest(sourceBillStrIds, "cas_recbill", "chgSaveOrSubmit");
            for (ExtendedDataEntity recChgExBill : recChgExBills) {
                DynamicObject recChgBill = recChgExBill.getDataEntity();
                // getOrDefault(true) treats a source id absent from the result, such as an empty
                // one filtered out above, as locked successfully.
                if (!lockResultMap.getOrDefault(recChgBill.getString("sourcebillid"), true)) {
                    // 当前单据源单已被锁定，请稍后再试。
                    String msg = ResManager.loadKDString("单据 %s 已被锁定，请稍后再试。", "PayPushInnerRecOp_0", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(recChgExBill, String.format(msg, recChgBill.getString("sourcebillnumber")));
                } else {
                    lockSuccessBills.add(recChgExBill);
                }
            }
            // 如果存在加锁成功的源单，判断下游是否存在非本单据并在途中的收款变更单
            if (!lockSuccessBills.isEmpty()) {
                //源单id集合
                Set<Long> sourceBillIds = lockSuccessBills.stream()
                        .map(r -> r.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
                //校验的变更单id集合
                Set<Long> billIds = lockSuccessBills.stream().map(r -> r.getDataEntity().getLong("id"))
                        .collect(Collectors.toSet());
                //找变更单中非本单据，来源于同一个源单的的单据
                QFilter filter = new QFilter("sourcebillid", "in", sourceBillIds).and("id", "not in", billIds)
                        .and("billstatus", "in", new String[]{"A", "B"});
                DynamicObjectCollection otherChgBills = QueryServiceHelper.query("cas_recbill_change",
                        "id,billno,sourcebillid", filter.toArray());
                for (ExtendedDataEntity chgExBill : lockSuccessBills) {
                    DynamicObject chgBill = chgExBill.getDataEntity();
                    // Only the first conflicting change bill is reported, by its bill number.
                    Optional<DynamicObject> otherOp = otherChgBills.stream()
                            .filter(o -> o.getLong("sourcebillid") == chgBill.getLong("sourcebillid")).findFirst();
                    if (otherOp.isPresent()) {
                        // 收款业务变更单已存在，请等待单据（编号%1$s）完成变更后再次发起变更。
                        String msg = ResManager.loadKDString("收款业务变更单已存在，请等待单据（编号%1$s）完成变更后再次发起变更。", "CAS-W-288683", "fi-cas-opplugin", new Object[0]);
                        addErrorMessage(chgExBill, String.format(msg, otherOp.get().getString("billno")));
                    }
                }
            }
        } finally {
            // lockResultMap stays null when batchRequest throws, and then nothing is recorded;
            // null lock results count as failures.
            if (lockResultMap != null) {
                // 记录加锁成功的源单id
                List<String> lockSuccessKeys = lockResultMap.entrySet().stream().filter(l -> l.getValue() != null && l.getValue())
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                getOption().setVariableValue("lockSourceSuccessKeys", JSONObject.toJSONString(lockSuccessKeys));
            }
        }

    }

}
