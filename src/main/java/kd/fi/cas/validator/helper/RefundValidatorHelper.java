/*
 * Static checks for reversal bills whose entries point at core payment bills (cas_paybill) or
 * internal payment bills (cas_agentpaybill) through e_corebilltype, e_corebillno and
 * e_corebillentryid. getPayBillsByCoreEntrys loads the referenced payment bills, and that list is
 * the input for checkPayBillIsFullRenote and checkDifferCurrencyPay. The other methods work from
 * the entries alone or query one internal payment line per entry. The boolean checks stop at the
 * first failing group or line, and the selection checks return 1-based row numbers. No state is
 * kept between calls.
 */
package kd.fi.cas.validator.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description 红冲单校验工具类
 */
public class RefundValidatorHelper {

    /**
     * 判断分录关联的核心付款单（cas_paybill）是否都已付款且被全额冲红
     */
    public static boolean checkPayBillIsFullRenote(DynamicObjectCollection entryList, List<DynamicObject> payBills, String entryAmtKey) {
        // Keeps only entries that reference a payment bill and have a non-empty bill number,
        // grouped by that number, so several entries against one bill are summed together below.
        Map<String, List<DynamicObject>> corePays = entryList.stream().filter(e -> "cas_paybill".equals(e.getString("e_corebilltype")) && EmptyUtil.isNoEmpty(e.getString("e_corebillno"))).collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
        // Keys the queried bills by bill number; Collectors.toMap throws IllegalStateException if
        // two bills in the list share a number.
        Map<String, DynamicObject> payBillMap = payBills.stream().collect(Collectors.toMap(p -> p.getString("billno"), p -> p));
        // 所有核心付款单全额被冲销
        for (Map.Entry<String, List<DynamicObject>> coreBillEntry : corePays.entrySet()) {
            // Example: entries of 40 and 60 against one bill sum to 100. That group passes only if
            // the bill's dpamt is exactly 100 and its billstatus is the paid value; otherwise the
            // whole check returns false at once.
            DynamicObject payBill = payBillMap.get(coreBillEntry.getKey());
            // 当前所有分录的可冲销金额
            BigDecimal receivAbleAmt = coreBillEntry.getValue().stream().map(e -> e.getBigDecimal(entryAmtKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 如果所选的付款核心单据的所有分录冲销金额 等于 付款实付金额且付款单的单据状态为已付款 可以全额冲销  直接跳过
            if (payBill == null || !(BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus")) && receivAbleAmt.compareTo(payBill.getBigDecimal("dpamt")) == 0)) {
                return false;
            }
        }
        // Also reached when no entry references a payment bill, so having no groups counts as
        // fully reversed.
        return true;
    }

    /**
     * 判断明细行是否全额对内部付款单冲红
     */
    public static boolean checkAgentBillIsFullRenote(DynamicObjectCollection entryList,  String entryAmtKey) {
        // 单据分录的核心单据数据
        List<DynamicObject> revEntryList = entryList.stream().filter(e -> "cas_agentpaybill".equals(e.getString("e_corebilltype"))).collect(Collectors.toList());
        // Each internal-payment entry is checked against its own source line, with one query per
        // entry; unlike the payment-bill check, amounts are not summed across entries.
        for (DynamicObject entry : revEntryList) {
            String coreBillNo = entry.getString("e_corebillno");
            long coreBillEntryId = entry.getLong("e_corebillentryid");
            // Filtering on both bill number and entry id makes queryOne return the header fields
            // together with that one line's fields.
            QFilter filter = new QFilter("billno", "=", coreBillNo).and("entry.id", "=", coreBillEntryId);
            DynamicObject agentWithEntry = QueryServiceHelper.queryOne("cas_agentpaybill", "id,isencryption,entry.e_issuccess,entry.e_isrefund,entry.e_amount,entry.e_encryptamount", filter.toArray());
            // 支付状态为支付失败,不支持
            if (agentWithEntry == null || !agentWithEntry.getBoolean("entry.e_issuccess")) {
                return false;
            }
            // 内部付款状态是否为已红冲,不支持
            if (agentWithEntry.getBoolean("entry.e_isrefund")) {
                return false;
            }
            // 查询内部付款单付款金额与当前所有分录的冲销金额是否全额红冲
            BigDecimal agentEntryAmt = agentWithEntry.getBoolean("isencryption") ? AgentPayBillHelper.decodeAmount(agentWithEntry.getString("entry.e_encryptamount")) : agentWithEntry.getBigDecimal("entry.e_amount");
            // Encrypted bills have their amount decoded from the encrypted field, and other bills
            // use the plain amount. The line amount must equal this entry's amount exactly, so a
            // partial reversal fails.
            if (agentEntryAmt.compareTo(entry.getBigDecimal(entryAmtKey)) != 0) {
                return false;
            }
        }
        // Also true when no entry refers to an internal payment bill.
        return true;
    }

    /**
     * 同一个核心付款单的分录要么都选择了核心单据分录，要么都未选择，返回不满足的行号
     */
    public static List<Integer> checkPayBillIsSelectSame(DynamicObjectCollection entryList) {
        // Groups by bill number without dropping empty numbers, unlike checkPayBillIsFullRenote.
        Map<String, List<DynamicObject>> entryMapByCoreBillNo = entryList.stream().filter(e -> "cas_paybill".equals(e.getString("e_corebilltype"))).collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
        for (List<DynamicObject> groupEntryList : entryMapByCoreBillNo.values()) {
            // A group of one entry cannot mix selected and unselected lines.
            if (groupEntryList.size() <= 1) {
                continue;
            }
            // 判断是否同时存在相同付款核心单据的分录有选择分录和未选择分录的情况
            boolean haveEmpty = groupEntryList.stream().anyMatch(e -> EmptyUtil.isEmpty(e.getLong("e_corebillentryid")));
            if (haveEmpty && groupEntryList.stream().anyMatch(e -> EmptyUtil.isNoEmpty(e.getLong("e_corebillentryid")))) {
                // Returns every row of the first mixed group as a 1-based position from indexOf.
                // For example, entries at indexes 0 and 2 that share a bill, one with an entry id
                // and one without, give [1, 3]; later groups are not examined.
                return groupEntryList.stream().map(e -> entryList.indexOf(e) + 1).collect(Collectors.toList());
            }
        }
        // An empty list means every group is consistent.
        return Collections.emptyList();
    }

    /**
     * 判断是否选择内部付款单分录信息，返回未选择的行号
     */
    public static List<Integer> checkAgentBillIsSelectEntry(DynamicObjectCollection entryList) {
        List<Integer> lineNos = new ArrayList<>(entryList.size());
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject revEntry = entryList.get(i);
            String coreBillType = revEntry.getString("e_corebilltype");
            if ("cas_agentpaybill".equals(coreBillType) && EmptyUtil.isEmpty(revEntry.getLong("e_corebillentryid"))) {
                // Rows are 1-based, so if only the second entry lacks a line id the result is [2].
                lineNos.add(i + 1);
            }
        }
        return lineNos;
    }

    /**
     * 获取分录中的付款单和内部付款单核心单据类型
     */
    public static Set<String> getPayAndAgentCoreBillTypes(DynamicObjectCollection entryList) {
        // Other bill types are dropped, so the set holds at most these two values, for example
        // {cas_paybill} when only payment bills are referenced.
        return entryList.stream().map(en -> en.getString("e_corebilltype")).filter(billType -> "cas_paybill".equals(billType) || "cas_agentpaybill".equals(billType)).collect(Collectors.toSet());
    }

    /**
     * 判断付款单中是否同时包含异币别付款和非异币别付款
     * true 同时包含
     * false 只有其中一种
     */
    public static boolean checkDifferCurrencyPay(List<DynamicObject> payBills) {
        // A set of flags holds at most true and false, so a size of 2 means both kinds are
        // present; an empty list gives false.
        Set<Boolean> collect = payBills.stream().map(p -> p.getBoolean("isdiffcur")).collect(Collectors.toSet());
        //  包含两种布尔值
        return collect.size() > 1;
    }

    /**
     * 分录行关联核心付款单单据信息
     */
    public static List<DynamicObject> getPayBillsByCoreEntrys(DynamicObjectCollection entryList) {
        // Numbers are taken from entries of every core bill type, but the query below returns only
        // cas_paybill records whose numbers match; the set collapses repeated numbers.
        Set<String> coreBillNoSet = entryList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("e_corebillno"))).map(e -> e.getString("e_corebillno")).collect(Collectors.toSet());
        QFilter filter = new QFilter("billno", "in", coreBillNoSet);
        // Selects exactly the fields that checkPayBillIsFullRenote and checkDifferCurrencyPay
        // read.
        return QueryServiceHelper.query("cas_paybill", "id,billno,billstatus,dpamt,isdiffcur", filter.toArray());
    }

}
