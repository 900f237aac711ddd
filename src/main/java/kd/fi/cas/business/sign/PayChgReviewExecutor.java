/*
 * Review of confirmed payment-information change bills (cas_paychgbill) of one source type: the
 * source bills (sourcetype, sourcebillid) of the audited, not yet confirmed change bills are signed
 * again with the "sign" operation of their entity; for each source signed, its change bills become
 * confirmed (iscashconfirm) and its change state (changestatus) ends. Change bills refused, or
 * whose source bill is gone, are told in getErrorMessage.
 */
package kd.fi.cas.business.sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.sign.ISignExecutor;

public class PayChgReviewExecutor implements ISignExecutor {

    private static final String OP_SIGN = "sign";

    private final List<DynamicObject> chgBills;
    private final String sourceType;
    private final List<String> errors = new ArrayList<>();
    /** source bill id -> its change bills waiting for the sign */
    private final Map<Long, List<DynamicObject>> waiting = new LinkedHashMap<>();

    public PayChgReviewExecutor(List<DynamicObject> chgBills, String sourceType) {
        this.chgBills = chgBills == null ? Collections.emptyList() : chgBills;
        this.sourceType = sourceType;
    }

    @Override
    public List<Object> prepareSignData() {
        Set<Long> sourceIds = chgBills.stream().map(b -> b.getLong("sourcebillid")).collect(Collectors.toSet());
        Set<Long> existing = sourceIds.isEmpty() ? Collections.emptySet()
                : QueryServiceHelper.query(sourceType, "id", new QFilter[]{new QFilter("id", "in", sourceIds)})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject bill : chgBills) {
            String billNo = bill.getString("billno");
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                errors.add(String.format(ResManager.loadKDString("变更单“%s”：只有已审核的单据才能确认。",
                        "PayChgReviewExecutor_0", "fi-cas-formplugin"), billNo));
            } else if (bill.getBoolean("iscashconfirm")) {
                errors.add(String.format(ResManager.loadKDString("变更单“%s”：已确认，无需重复确认。",
                        "PayChgReviewExecutor_1", "fi-cas-formplugin"), billNo));
            } else if (!existing.contains(bill.getLong("sourcebillid"))) {
                errors.add(String.format(ResManager.loadKDString("变更单“%s”：源单已不存在。",
                        "PayChgReviewExecutor_4", "fi-cas-opplugin"), billNo));
            } else {
                waiting.computeIfAbsent(bill.getLong("sourcebillid"), k -> new ArrayList<>()).add(bill);
            }
        }
        return new ArrayList<>(waiting.keySet());
    }

    @Override
    public OperationResult doSignOperation(List<Object> billIds, OperateOption option) {
        return OperationServiceHelper.executeOperate(OP_SIGN, sourceType, billIds.toArray(), option);
    }

    @Override
    public void doSignOperateSuccess(List<Object> successPkIds) {
        List<Long> signed = successPkIds.stream().map(pk -> Long.valueOf(String.valueOf(pk))).collect(Collectors.toList());
        List<DynamicObject> confirmed = new ArrayList<>();
        signed.forEach(id -> confirmed.addAll(waiting.getOrDefault(id, Collections.emptyList())));
        if (confirmed.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_paychgbill", "id,iscashconfirm",
                new QFilter[]{new QFilter("id", "in", confirmed.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()))});
        for (DynamicObject bill : bills) {
            bill.set("iscashconfirm", Boolean.TRUE);
        }
        SaveServiceHelper.save(bills);
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourceType, "id,changestatus",
                new QFilter[]{new QFilter("id", "in", signed)});
        List<DynamicObject> changing = new ArrayList<>();
        for (DynamicObject source : sources) {
            if (source.containsProperty("changestatus")) {
                source.set("changestatus", null);
                changing.add(source);
            }
        }
        if (!changing.isEmpty()) {
            SaveServiceHelper.save(changing.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void doSignOperateFailed(Exception e) {
        errors.add(e.getMessage());
    }

    @Override
    public String getErrorMessage() {
        return errors.isEmpty() ? null : String.join("\n", errors);
    }
}
