/*
 * Checks agent pay bills that were pushed by entrustment. The inherited ExcessValidator check runs
 * first and uses the hooks at the end of this class: the source id key, the amount key, the source
 * type mapping and the messages. validate then compares the decoded amount of each entry with the
 * source entry it was pushed from. Bills are kept only when checkOtherCondition passes, so bills
 * in the CHARGEBANK status are skipped. All source entries are fetched with one query and indexed
 * by entry id before the per-entry loop.
 */
package kd.fi.cas.validator.agent;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.common.ExcessValidator;

/**
 * 委托代发单的金额超额校验器，并校验分录金额等于源单分录金额
 *
 */
public class AgentBillEntrustExcessValidator extends ExcessValidator {

    /**
     * Adds, on top of the parent's set, the fields that validate, targetCondition and getSourceIds
     * read from each bill and its entries.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("applyorg");
        propertys.add("billstatus");
        propertys.add("sourcebilltype");
        propertys.add("isencryption");
        propertys.add("currency.id");
        propertys.add("entry.id");
        propertys.add("entry.sourcebillid");
        propertys.add("entry.sourceentryid");
        propertys.add("entry.e_encryptamount");
        propertys.add("entry.seq");
        return propertys;

    }

    @Override
    public void validate() {
        // The parent's total-amount and currency check runs first, so one bill can collect both a
        // parent error and per-entry errors.
        super.validate();
        // Keeps only bills that were entrust-pushed and are not in the CHARGEBANK status; if none
        // are left, nothing more is checked.
        List<ExtendedDataEntity> validList = Arrays.stream(this.dataEntities).filter(d -> checkOtherCondition(d.getDataEntity())).collect(Collectors.toList());
        if (validList.isEmpty()) {
            return;
        }

        // Gathers the distinct, non-empty source entry ids of all kept bills, so the lookup below
        // is one query for the whole batch rather than one per entry.
        Set<Long> sourceEntryIds = validList.stream()
                .flatMap(v -> v.getDataEntity().getDynamicObjectCollection("entry").stream())
                .map(e -> e.getLong("sourceentryid"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());

        // No lookup is needed when no kept entry carries a source entry id.
        if (EmptyUtil.isEmpty(sourceEntryIds)) {
            return;
        }
        // 查询源单分录
        DynamicObjectCollection sourceEntryList = QueryServiceHelper.query("cas_agentpaybill",
                "id,billno,isencryption,entry.id,entry.seq,entry.e_encryptamount",
                new QFilter("entry.id", "in", sourceEntryIds).toArray());
        // 重复id的情况，取第一个
        Map<Long, DynamicObject> sourceEntryMap = sourceEntryList.stream()
                .collect(Collectors.toMap(e -> e.getLong("entry.id"), e -> e, (v1, v2) -> v1));

        for (ExtendedDataEntity exDataEntity : validList) {
            DynamicObject agentPayBill = exDataEntity.getDataEntity();
            boolean isEncryption = agentPayBill.getBoolean("isencryption");
            for (DynamicObject thisEntry : agentPayBill.getDynamicObjectCollection("entry")) {
                DynamicObject sourceEntry = sourceEntryMap.get(thisEntry.getLong("sourceentryid"));
                // An entry with no source entry id, or whose source entry was not found, is
                // skipped rather than reported.
                if (sourceEntry == null) {
                    continue;
                }
                // Both sides are decoded from the stored encrypted amount; compareTo ignores
                // scale, so 100.0 and 100.00 count as equal.
                BigDecimal thisEntryAmt = AgentPayBillHelper.decodeAmount(thisEntry.getString("e_encryptamount"));
                BigDecimal sourceEntryAmt = AgentPayBillHelper.decodeAmount(sourceEntry.getString("entry.e_encryptamount"));
                if (thisEntryAmt.compareTo(sourceEntryAmt) != 0) {
                    // On an encrypted bill both amounts appear as a mask in the message instead of
                    // their values.
                    String thisEntryAmtStr = isEncryption ? "**.**" : thisEntryAmt.toPlainString();
                    String sourceEntryAmtStr = isEncryption ? "**.**" : sourceEntryAmt.toPlainString();
                    String msg = ResManager.loadKDString("代发单分录第%1$s行金额（%2$s）不等于源单“%3$s”第%4$s行金额（%5$s），请检查。",
                            "CAS-E-116132", "fi-cas-opplugin");
                    // One error is added per mismatching entry, naming this entry's seq, the
                    // source bill number and the source entry's seq.
                    addErrorMessage(exDataEntity, String.format(msg, thisEntry.getInt("seq"),
                            thisEntryAmtStr, sourceEntry.getString("billno"), sourceEntry.getInt("entry.seq"), sourceEntryAmtStr));
                }
            }
        }
    }

    /**
     * 校验单据是否委托和业务状态
     */
    @Override
    public boolean checkOtherCondition(DynamicObject agentPayBill) {
        // A bill is validated only when it is entrust-pushed and passes targetCondition.
        return AgentPayBillHelper.isEntrustPush(agentPayBill) && targetCondition(agentPayBill);
    }

    /**
     * 校验代付单业务状态
     */
    @Override
    public boolean targetCondition(DynamicObject agentPayBill) {
        // Only the CHARGEBANK status is excluded; every other status, including an empty one,
        // passes.
        return !BillStatusEnum.CHARGEBANK.getValue().equals(agentPayBill.getString("billstatus"));
    }

    @Override
    public String transformSourceBillType(String sourceBillType) {
        // A source bill type of "repay" is mapped to the agent pay bill form, and any other value
        // is returned unchanged.
        return "repay".equals(sourceBillType) ? "cas_agentpaybill" : sourceBillType;
    }

    @Override
    public String getSourceBillIdKey() {
        // The source bill id is read from the entries, not from the bill header.
        return "entry.sourcebillid";
    }

    @Override
    public String getAmtKey() {
        return "payamount";
    }

    /**
     * 获取源单ID集合
     */
    @Override
    public Set<Long> getSourceIds(DynamicObject tarBill) {
        // Null or zero source ids are dropped and duplicates collapse, so a bill whose three
        // entries all come from one source yields one id.
        DynamicObjectCollection entryList = tarBill.getDynamicObjectCollection("entry");// 目标单据中的entry
        return entryList.stream().map(r -> r.getLong("sourcebillid")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
    }

    @Override
    public String getAmtValidMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum) {
        // The message is filled with the bill numbers and both sums by the inherited formatMsg.
        String msg = ResManager.loadKDString("代发单“%1$s”付款金额之和（%2$s）超过源单“%3$s”付款金额（%4$s），请检查。",
                "CAS-E-320778", "fi-cas-opplugin");
        return formatMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum, msg);
    }

    @Override
    public String getCurrencyValidMsg(Set<DynamicObject> sourceBills, DynamicObject targetBill) {
        // Fixed text; the bills passed in are not used in the message.
        return ResManager.loadKDString("代发单的付款币种（currency）不等于源单的付款币种（currency），请检查。",
                "CAS-E-062417", "fi-cas-opplugin");
    }
}
