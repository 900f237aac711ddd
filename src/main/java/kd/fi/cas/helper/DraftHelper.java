/*
 * Drafts (bills of exchange, cheques, promissory notes held by the draft application) as cashier
 * bills use them. A draft (cdm_draftbillf7, also readable as cdm_receivablebill or cdm_payablebill
 * under the same id) has its amount, its side rptype ("paybill" payable, else receivable) and the
 * entry "casentry" that lists the cashier bills using it (cas_billtype, cas_billid, cas_billno,
 * cas_batch). Whether a settle type needs drafts is the draft application's switch named by
 * getKey: "isdraft", "ischeck" or "ispromissorynote". A promissory draft is near (due for
 * acceptance) when a draft trade bill it leads to is finished (bizfinishdate, else bizdate) on or
 * before today, far when all such trade bills finish later.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.DraftBillUtils;

public class DraftHelper {

    private static final String DRAFT = "cdm_draftbillf7";
    private static final String TRADE = "cdm_drafttradebill";
    private static final String CAS_ENTRY = "casentry";

    /** The draft application switch for the settle type's category, "" when it needs no draft. */
    public static String getKey(Object settleType) {
        DynamicObject type = settleType instanceof DynamicObject ? (DynamicObject) settleType : null;
        if (BaseDataHelper.isSettleTypeDraft(type)) {
            return "isdraft";
        }
        if (BaseDataHelper.isSettleTypeCheck(type)) {
            return "ischeck";
        }
        if (BaseDataHelper.isSettleTypeProm(type)) {
            return "ispromissorynote";
        }
        return "";
    }

    /**
     * The message refusing the receipt of a bill without drafts when the org's draft switch key is
     * on; it names the draft kinds the org handles by drafts. "" when the switch is off.
     */
    public static String getRecWarnMesg(Map<String, Map<String, Object>> cdmParams, String key, String orgId) {
        Map<String, Object> params = cdmParams == null ? null : cdmParams.get(orgId);
        if (CasHelper.isEmpty(key) || params == null || !SystemParameterHelper.getBoolean(params.get(key))) {
            return "";
        }
        List<String> kinds = new ArrayList<>(3);
        if (SystemParameterHelper.getBoolean(params.get("isdraft"))) {
            kinds.add(ResManager.loadKDString("汇票", "DraftHelper_1", "fi-cas-business"));
        }
        if (SystemParameterHelper.getBoolean(params.get("ischeck"))) {
            kinds.add(ResManager.loadKDString("支票", "DraftHelper_2", "fi-cas-business"));
        }
        if (SystemParameterHelper.getBoolean(params.get("ispromissorynote"))) {
            kinds.add(ResManager.loadKDString("本票", "DraftHelper_3", "fi-cas-business"));
        }
        return String.format(ResManager.loadKDString("结算方式为%s的收款单须先选择票据才能确认收款。",
                "DraftHelper_0", "fi-cas-business"), String.join(", ", kinds));
    }

    /** The prefix followed by every validation message, one per line. */
    public static String getValidateMsg(String prefix, ValidateResultCollection results) {
        StringBuilder msg = new StringBuilder(prefix == null ? "" : prefix);
        if (results != null) {
            for (OperateErrorInfo error : results.getAllErrorInfo()) {
                msg.append("\r\n").append(error.getMessage());
            }
        }
        return msg.toString();
    }

    /**
     * Adds ("add") or removes ("delete") the bill on the cashier entry of each of the drafts (of
     * the draft entity); gives the drafts changed, not yet saved.
     */
    public static Set<DynamicObject> updateDraftCasEntry(DynamicObject bill, Collection<Long> draftIds, String draftEntity,
                                                         String op, String batch) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        if (draftIds == null || draftIds.isEmpty()) {
            return changed;
        }
        String billType = bill.getDataEntityType().getName();
        long billId = DynamicObjectHelper.toId(bill.getPkValue());
        for (DynamicObject draft : BusinessDataServiceHelper.load(draftEntity, "*",
                new QFilter[]{new QFilter("id", "in", draftIds)})) {
            DynamicObjectCollection rows = draft.getDynamicObjectCollection(CAS_ENTRY);
            boolean listed = rows.removeIf(row -> billType.equals(row.getString("cas_billtype")) && row.getLong("cas_billid") == billId);
            if ("add".equals(op)) {
                DynamicObject row = rows.addNew();
                row.set("cas_billtype", billType);
                row.set("cas_billid", billId);
                row.set("cas_billno", bill.getString("billno"));
                row.set("cas_batch", batch);
                changed.add(draft);
            } else if (listed) {
                changed.add(draft);
            }
        }
        return changed;
    }

    /** Bill id -> its drafts, when every draft the bill uses is a payable one; empty otherwise. */
    public static Map<Long, Set<Long>> getOnlyUsePayDraftBillMap(DynamicObject bill) {
        Set<Long> draftIds = new LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("draftbill")) {
            DynamicObject draft = full(row.getDynamicObject("fbasedataid"));
            if (draft == null) {
                continue;
            }
            if (!DraftBillUtils.isPayBill(draft.getString("rptype"))) {
                return new HashMap<>(0);
            }
            draftIds.add(DynamicObjectHelper.toId(draft.getPkValue()));
        }
        Map<Long, Set<Long>> result = new HashMap<>(2);
        if (!draftIds.isEmpty()) {
            result.put(DynamicObjectHelper.toId(bill.getPkValue()), draftIds);
        }
        return result;
    }

    /** Adds a draft-information row for the draft, dealing its whole amount. */
    public static void addCasDraftInfoEntry(DynamicObjectCollection draftInfoEntries, DynamicObject draft) {
        DynamicObject row = draftInfoEntries.addNew();
        row.set("draftbillinfo", draft);
        row.set("transamount", draft.getBigDecimal("amount"));
    }

    /** The drafts with their stored data, the empty ones left out. */
    public static List<DynamicObject> transferPromissoryList(List<DynamicObject> drafts) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            DynamicObject stored = full(draft);
            if (stored != null) {
                result.add(stored);
            }
        }
        return result;
    }

    private static DynamicObject full(DynamicObject draft) {
        if (draft == null || draft.containsProperty("rptype")) {
            return draft;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(draft.getPkValue(), DRAFT);
        return stored == null ? draft : stored;
    }

    private static List<Date> tradeDates(DynamicObject draft, Map<Long, Set<Long>> draftTradeIds) {
        List<Date> dates = new ArrayList<>();
        Set<Long> tradeIds = draftTradeIds == null ? null : draftTradeIds.get(DynamicObjectHelper.toId(draft.getPkValue()));
        if (tradeIds == null || tradeIds.isEmpty()) {
            return dates;
        }
        for (DynamicObject trade : BusinessDataServiceHelper.load(TRADE, "id,bizfinishdate,bizdate",
                new QFilter[]{new QFilter("id", "in", tradeIds)})) {
            Date date = trade.getDate("bizfinishdate") != null ? trade.getDate("bizfinishdate") : trade.getDate("bizdate");
            if (date != null) {
                dates.add(date);
            }
        }
        return dates;
    }

    public static boolean isNearPromissory(Date today, DynamicObject draft, Map<Long, Set<Long>> draftTradeIds) {
        return tradeDates(draft, draftTradeIds).stream().anyMatch(date -> !date.after(today));
    }

    public static boolean isNearPromissory(DynamicObject draft, Map<Long, Set<Long>> draftTradeIds) {
        return isNearPromissory(new Date(), draft, draftTradeIds);
    }

    public static boolean isFarPromissory(Date today, DynamicObject draft, Map<Long, Set<Long>> draftTradeIds) {
        List<Date> dates = tradeDates(draft, draftTradeIds);
        return !dates.isEmpty() && dates.stream().allMatch(date -> date.after(today));
    }
}
