/*
 * Review of confirmed payment-information change bills (cas_paychgbill) of one source type: the
 * source bills (sourcetype, sourcebillid) of the audited, not yet confirmed change bills are signed
 * again with the "sign" operation of their entity; for each source signed, each row of its change
 * bills is written onto the source row that the row's sourceentryid names (the payee of a payment
 * bill is on its header, that of an agent pay bill on the row), its change bills become confirmed
 * (iscashconfirm) and its change state (changestatus) ends. Change bills refused, or whose source
 * bill is gone, are told in getErrorMessage.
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.sign.ISignExecutor;
import kd.fi.cas.util.EmptyUtil;

public class PayChgReviewExecutor implements ISignExecutor {

    private static final String OP_SIGN = "sign";
    /** change row field -> field of a payment bill's header */
    private static final Map<String, String> PAYBILL_FIELDS = Map.of("chgpayeeaccbank", "payeeacctbank",
            "changerecacctbank", "payeebanknum", "chgaccountname", "recaccbankname", "afterrecerbank", "payeebank",
            "afterrecerbankname", "payeebankname", "afterrecprovince", "recprovince", "afterreccity", "reccity",
            "afterrecbanknumber", "recbanknumber");
    /** change row field -> field of an agent pay bill's row */
    private static final Map<String, String> AGENT_FIELDS = Map.of("changerecacctbank", "payeeacctbank",
            "afterrecerbank", "payeebank", "afterrecerbankname", "payeebankname", "afterrecprovince", "recprovince",
            "afterreccity", "reccity");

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
        DynamicObject[] sources = BusinessDataServiceHelper.load(signed.toArray(), EntityMetadataCache.getDataEntityType(sourceType));
        for (DynamicObject source : sources) {
            waiting.getOrDefault(source.getLong("id"), Collections.emptyList()).forEach(chgBill -> applyChange(chgBill, source));
            if (source.containsProperty("changestatus")) {
                source.set("changestatus", null);
            }
        }
        SaveServiceHelper.save(sources);
    }

    /** Writes each change row onto its source row; a new account number brings its account, even none. */
    private void applyChange(DynamicObject chgBill, DynamicObject source) {
        boolean payBill = "cas_paybill".equals(sourceType);
        for (DynamicObject row : chgBill.getDynamicObjectCollection("entrys")) {
            DynamicObject sourceRow = source.getDynamicObjectCollection("entry").stream()
                    .filter(r -> r.getLong("id") == row.getLong("sourceentryid")).findFirst().orElse(null);
            if (sourceRow == null) {
                continue;
            }
            DynamicObject target = payBill ? source : sourceRow;
            boolean newAccount = EmptyUtil.isNoEmpty(row.get("changerecacctbank"));
            (payBill ? PAYBILL_FIELDS : AGENT_FIELDS).forEach((from, to) -> {
                if (EmptyUtil.isNoEmpty(row.get(from)) || newAccount && "chgpayeeaccbank".equals(from)) {
                    target.set(to, row.get(from));
                }
            });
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
