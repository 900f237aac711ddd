/*
 * Checks bills that are being paid again (isrepay is true) against the original agent pay bill
 * entries they point to through e_originalagententryid. The original entry ids of the whole batch
 * are gathered and loaded with one query, then indexed by entry id. Each entry is checked first
 * for currency and then for amount. A currency mismatch adds one error and stops the checks on
 * that bill's remaining entries, while amount mismatches are reported entry by entry.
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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 代发单重新代发时，币种和分录金额须与原代发单分录一致的校验器
 *
 */
public class AgentBillRepayExcessValidator extends AbstractValidator {

    /**
     * Loads the repay flag, the currency and the entry fields that validate reads, including the
     * link to the original entry.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("isencryption");
        propertys.add("isrepay");
        propertys.add("currency.id");
        propertys.add("entry.id");
        propertys.add("entry.e_encryptamount");
        propertys.add("entry.seq");
        propertys.add("entry.e_originalagententryid");
        return propertys;
    }

    @Override
    public void validate() {
        // Bills that are not being paid again are never checked by this validator.
        List<ExtendedDataEntity> validList = Arrays.stream(this.dataEntities).filter(d -> d.getDataEntity().getBoolean("isrepay")).collect(Collectors.toList());
        if (validList.isEmpty()) {
            return;
        }
        // 原代发单分录ID
        Set<Long> originalEntryIds = validList.stream()
                .flatMap(d -> d.getDataEntity().getDynamicObjectCollection("entry").stream())
                .map(e -> e.getLong("e_originalagententryid"))
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        // Nothing is queried when no entry links to an original entry.
        if (EmptyUtil.isEmpty(originalEntryIds)) {
            return;
        }

        // 查询源单的currency和entry
        DynamicObjectCollection sourceEntryList = QueryServiceHelper.query("cas_agentpaybill",
                "id,billno,isencryption,entry.id,entry.seq,entry.e_encryptamount,currency.id",
                new QFilter("entry.id", "in", originalEntryIds).toArray());
        // 源单分录ID -》 源单
        Map<Long, DynamicObject> sourceEntryMap = sourceEntryList.stream()
                .collect(Collectors.toMap(s -> s.getLong("entry.id"), s -> s, (v1, v2) -> v1));

        for (ExtendedDataEntity extendedData : validList) {
            // 比较币种和金额
            DynamicObject agentPayBill = extendedData.getDataEntity();
            boolean isEncryption = agentPayBill.getBoolean("isencryption");
            DynamicObjectCollection thisEntryList = agentPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject thisEntry : thisEntryList) {
                DynamicObject sourceEntry = sourceEntryMap.get(thisEntry.getLong("e_originalagententryid"));
                // An entry without a link, or whose original entry was not found, is skipped.
                if (sourceEntry == null) {
                    continue;
                }

                // The comparison uses primitive long values. Currency is a header field on both
                // bills, so every matched entry gives the same result.
                if (agentPayBill.getLong("currency.id") != sourceEntry.getLong("currency.id")) {
                    String msg = ResManager.loadKDString("代发单的付款币种（currency）不等于源单的付款币种（currency），请检查。",
                            "CAS-E-062417", "fi-cas-opplugin");
                    addErrorMessage(extendedData, msg);
                    // Stops after the first currency error, so a bill gets that message only once
                    // and its amounts are not compared.
                    break;
                }

                // Amounts are decoded before comparing; compareTo ignores scale, so 50.0 equals
                // 50.00.
                BigDecimal thisEntryAmt = AgentPayBillHelper.decodeAmount(thisEntry.getString("e_encryptamount"));
                BigDecimal sourceEntryAmt = AgentPayBillHelper.decodeAmount(sourceEntry.getString("entry.e_encryptamount"));
                if (thisEntryAmt.compareTo(sourceEntryAmt) != 0) {
                    String thisEntryAmtStr = thisEntryAmt.toPlainString();
                    String sourceEntryAmtStr = sourceEntryAmt.toPlainString();
                    // On an encrypted bill the real amounts are replaced with a mask before they
                    // are put into the message.
                    if (isEncryption) {
                        thisEntryAmtStr = "**.**";
                        sourceEntryAmtStr = "**.**";
                    }
                    String msg = ResManager.loadKDString("代发单分录第%1$s行金额（%2$s）不等于源单“%3$s”第%4$s行金额（%5$s），请检查。",
                            "CAS-E-116132", "fi-cas-opplugin");
                    // Reports the entry's seq, the original bill number and the original entry's
                    // seq, with both amounts.
                    addErrorMessage(extendedData, String.format(msg, thisEntry.getInt("seq"),
                            thisEntryAmtStr, sourceEntry.getString("billno"), sourceEntry.getInt("entry.seq"), sourceEntryAmtStr));
                }
            }
        }
    }
}
