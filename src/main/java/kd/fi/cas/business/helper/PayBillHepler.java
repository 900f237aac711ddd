/*
 * Payment bill helpers around letters of credit, arrival notices, payee banks, drafts and journals.
 * - A bill settles by letter of credit when its settlement type is CREDIT; its letter
 *   (lc_lettercredit) is the one whose billno is the bill's settletnumber. Writing back a letter
 *   recomputes its lockamount (amounts of its unpaid bills), usedamount (paid bills) and balance.
 * - An arrival notice (lc_arrival) is paid by bills made from it, directly or through a payment
 *   application (cas_payapplybill) made from it; writing back recomputes its lockamount and
 *   paidamount the same way.
 * In both, the bills of the running operation count as the operation leaves them (see
 * AbstractWriteBackConsumer).
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Static helpers only, and the private constructor blocks instances. The write-back methods gather
 * the ids or numbers of the linked holders, which are arrival notices or letters of credit. They
 * load those holders, let recompute rebuild their amounts from all payment bills, and then save
 * them.
 */
public class PayBillHepler {

    private static final String PAY_BILL = "cas_paybill";
    private static final String PAY_APPLY = "cas_payapplybill";
    private static final String ARRIVAL = "lc_arrival";
    private static final String LETTER = "lc_lettercredit";

    private PayBillHepler() {
    }

    /** 是否信用证结算 */
    public static boolean isLCSettlement(DynamicObject payBill) {
        // A null bill, or one without a settlement type, is not a letter-of-credit settlement. The
        // test reads the settlement type's settlementtype code, not its id.
        return payBill != null && isLCSettlement(payBill.getDynamicObject("settletype"), SettleMentTypeEnum.CREDIT);
    }

    /** Whether the settlement type is of the given kind. */
    public static boolean isLCSettlement(DynamicObject settleType, SettleMentTypeEnum type) {
        // Calling equals on type.getValue() means a null settlementtype string gives false instead
        // of throwing.
        return settleType != null && type.getValue().equals(settleType.getString("settlementtype"));
    }

    /** 付款申请单（或信用证结算付款单）回写到账通知单 */
    public static void payApplyBillWriteBackArrival(DynamicObject payBill, WriteBackOperateEnum op,
            Class<? extends AbstractWriteBackConsumer> consumer) {
        // Wraps the single bill so both overloads follow one path.
        payApplyBillWriteBackArrival(Collections.singletonList(payBill), op, consumer);
    }

    public static void payApplyBillWriteBackArrival(List<DynamicObject> payBills, WriteBackOperateEnum op,
            Class<? extends AbstractWriteBackConsumer> consumer) {
        if (payBills == null || payBills.isEmpty()) {
            return;
        }
        // The LinkedHashSet drops duplicate notice ids when several bills pay the same notice and
        // keeps the order in which they were first seen.
        Set<Long> arrivalIds = new LinkedHashSet<>();
        for (DynamicObject bill : payBills) {
            arrivalIds.addAll(arrivalsOf(Collections.singletonList(bill)));
            // Notices are taken from both the in-memory bill and its stored copy, so a notice the
            // bill paid before this operation is recomputed too. A new bill with id 0 has no
            // stored copy. Example: a bill now sourced from notice 20 but stored against notice 10
            // yields ids {20, 10}, and both notices are rebuilt.
            DynamicObject stored = bill.getLong("id") == 0L ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), PAY_BILL);
            if (stored != null) {
                arrivalIds.addAll(arrivalsOf(Collections.singletonList(stored)));
            }
        }
        // With no linked notice there is nothing to load or save.
        if (arrivalIds.isEmpty()) {
            return;
        }
        DynamicObject[] arrivals = BusinessDataServiceHelper.load(ARRIVAL, "id,lockamount,paidamount",
                new QFilter[]{new QFilter("id", "in", arrivalIds)});
        // The link function runs arrivalsOf on one bill at a time. recompute keeps only links to
        // notices that were actually loaded.
        recompute(arrivals, payBills, op, WriteBackServiceImpl.newConsumer(consumer),
                bill -> arrivalsOf(Collections.singletonList(bill)), "lockamount", "paidamount");
        // Ids that no longer exist give a shorter array; when none load, the save is skipped.
        if (arrivals.length > 0) {
            SaveServiceHelper.save(arrivals);
        }
    }

    /** 回写到账通知单：bills made from arrival notices write back their amounts. */
    public static void writeBackArrival(OperateOption option, DynamicObject[] payBills) {
        List<DynamicObject> fromArrival = new ArrayList<>();
        for (DynamicObject bill : payBills) {
            // Only bills whose direct sourcebilltype is lc_arrival are passed on, always as SUBMIT
            // with the save-or-submit consumer; an empty list returns early in the called method.
            if (ARRIVAL.equals(bill.getString("sourcebilltype"))) {
                fromArrival.add(bill);
            }
        }
        payApplyBillWriteBackArrival(fromArrival, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
    }

    /**
     * 回写信用证
     *
     * @param opKey        "save", "submit", "pay" or "delete"
     * @param bizCondition whether the operation concerns letters of credit at all
     */
    public static void writeBackLetterCredit(String opKey, boolean bizCondition, OperateOption option, DynamicObject[] payBills) {
        // A false bizCondition or a null array skips the whole write-back, and nothing is loaded.
        if (!bizCondition || payBills == null) {
            return;
        }
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(payBills));
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject bill : payBills) {
            // The stored copy contributes its number only if it was itself a letter settlement. A
            // letter left behind by a change of settletnumber or settlement type is therefore
            // recomputed as well as the new one.
            DynamicObject stored = bill.getLong("id") == 0L ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), PAY_BILL);
            if (stored != null && EmptyUtil.isNoEmpty(stored.getString("settletnumber")) && isLCSettlement(stored)) {
                numbers.add(stored.getString("settletnumber"));
            }
            if (isLCSettlement(bill) && EmptyUtil.isNoEmpty(bill.getString("settletnumber"))) {
                numbers.add(bill.getString("settletnumber"));
            }
        }
        // For a pay operation, the option variables lcBillNo and paySelectLcNo can name further
        // letters. Their default of "" means an absent variable adds nothing.
        if (option != null && "pay".equals(opKey)) {
            for (String key : new String[]{"lcBillNo", "paySelectLcNo"}) {
                if (EmptyUtil.isNoEmpty(option.getVariableValue(key, ""))) {
                    numbers.add(option.getVariableValue(key, ""));
                }
            }
        }
        if (numbers.isEmpty()) {
            return;
        }
        // pay maps to PAY and delete to DELETE. Every other key, including save and submit, maps
        // to SUBMIT.
        WriteBackOperateEnum op = "pay".equals(opKey) ? WriteBackOperateEnum.PAY
                : "delete".equals(opKey) ? WriteBackOperateEnum.DELETE : WriteBackOperateEnum.SUBMIT;
        // save and submit use PaymentSaveOrSubmitWriteBackConsumer. pay, delete and any other key
        // use PaymentDisposeConsumer.
        AbstractWriteBackConsumer consumer = "save".equals(opKey) || "submit".equals(opKey)
                ? new PaymentSaveOrSubmitWriteBackConsumer() : new PaymentDisposeConsumer();
        DynamicObject[] letters = BusinessDataServiceHelper.load(LETTER, "id,billno,amount,lockamount,usedamount,balance",
                new QFilter[]{new QFilter("billno", "in", numbers)});
        // Map from billno to letter id; if two loaded letters share a billno, HashMap.put keeps
        // the later one.
        Map<String, Long> letterIds = new HashMap<>();
        for (DynamicObject letter : letters) {
            letterIds.put(letter.getString("billno"), letter.getLong("id"));
        }
        // A bill links to at most one letter: the one whose billno equals its settletnumber, and
        // only while its settlement type is CREDIT. Any other bill links to none and adds nothing.
        Function<DynamicObject, Collection<Long>> linkOf = bill -> {
            Long id = isLCSettlement(bill) ? letterIds.get(bill.getString("settletnumber")) : null;
            return id == null ? Collections.emptySet() : Collections.singleton(id);
        };
        recompute(letters, bills, op, consumer, linkOf, "lockamount", "usedamount");
        // Runs after recompute, so the balance reflects the new amounts: amount 1000, lockamount
        // 300 and usedamount 500 give balance 200.
        for (DynamicObject letter : letters) {
            letter.set("balance", letter.getBigDecimal("amount").subtract(letter.getBigDecimal("lockamount"))
                    .subtract(letter.getBigDecimal("usedamount")));
        }
        if (letters.length > 0) {
            SaveServiceHelper.save(letters);
        }
    }

    /** 根据收款账户回写收款银行：the payee bank and account number of the payee's bank account. */
    public static void fillPayeeBankByAcct(DynamicObject[] payBills) {
        for (DynamicObject bill : payBills) {
            Object acctId = bill.get("payeeacctbank");
            String formId = bill.getString("payeeaccformid");
            // Skips bills with no payee account or an id of "0", and bills whose payee account
            // form is set to anything other than bd_accountbanks. An empty form id still counts as
            // a bank account.
            if (EmptyUtil.isEmpty(acctId) || "0".equals(String.valueOf(acctId))
                    || (EmptyUtil.isNoEmpty(formId) && !"bd_accountbanks".equals(formId))) {
                continue;
            }
            // payeeacctbank may hold the referenced object or a bare id; both reduce to the
            // primary key used for the cached load.
            Object id = acctId instanceof DynamicObject ? ((DynamicObject) acctId).getPkValue() : acctId;
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountbanks", "id,bankaccountnumber,bank");
            if (account == null) {
                continue;
            }
            // The account number is always overwritten. The payee bank is set only when the bill
            // has none, and it comes from the account bank's bebank.
            bill.set("payeebanknum", account.getString("bankaccountnumber"));
            DynamicObject finOrg = account.getDynamicObject("bank");
            DynamicObject beBank = finOrg == null ? null : finOrg.getDynamicObject("bebank");
            if (beBank != null && bill.getDynamicObject("payeebank") == null) {
                bill.set("payeebank", beBank);
            }
        }
    }

    /** 填充收款银行信息：name, province and city of the payee bank where the bill has none. */
    public static void fillPayeeBankData(DynamicObject[] payBills) {
        for (DynamicObject bill : payBills) {
            DynamicObject payeeBank = bill.getDynamicObject("payeebank");
            if (payeeBank == null) {
                continue;
            }
            DynamicObject bank = BusinessDataServiceHelper.loadSingleFromCache(payeeBank.getPkValue(), "bd_bebank", "id,name,provincetxt,citytxt");
            if (bank == null) {
                continue;
            }
            // Each of name, province and city is filled only when empty, so values already on the
            // bill stay.
            if (EmptyUtil.isEmpty(bill.getString("payeebankname"))) {
                bill.set("payeebankname", bank.getString("name"));
            }
            if (EmptyUtil.isEmpty(bill.getString("recprovince"))) {
                bill.set("recprovince", bank.getString("provincetxt"));
            }
            if (EmptyUtil.isEmpty(bill.getString("reccity"))) {
                bill.set("reccity", bank.getString("citytxt"));
            }
        }
    }

    /**
     * 取消抽签：the draft trade bills are no longer drawn by a payment bill (isdraw off), noting
     * whether the payment schedule handles the cancel.
     */
    public static void callCancleDraw(Set<Long> draftTradeBillIds, boolean dealByPsd) {
        if (draftTradeBillIds == null || draftTradeBillIds.isEmpty()) {
            return;
        }
        DynamicObject[] tradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,isdraw,dealbypsd",
                new QFilter[]{new QFilter("id", "in", draftTradeBillIds)});
        // Every trade bill that loads gets isdraw off and the same dealbypsd flag; ids that do not
        // load are passed over by the load itself.
        for (DynamicObject tradeBill : tradeBills) {
            tradeBill.set("isdraw", false);
            tradeBill.set("dealbypsd", dealByPsd);
        }
        if (tradeBills.length > 0) {
            SaveServiceHelper.save(tradeBills);
        }
    }

    /** 是否需要记日记账：a settlement type that moves money (not one of the configured not-booked types). */
    public static boolean isNeedBookJournal(DynamicObject payBill) {
        return isNeedBook(payBill, ExtendConfigHelper.getNotBookSettleTypeSet());
    }

    public static Map<Long, Boolean> isNeedBookJournal(List<DynamicObject> payBills) {
        Map<Long, Boolean> result = new HashMap<>();
        // The list overload reads the not-booked set once for all bills rather than once per bill.
        Set<String> notBook = ExtendConfigHelper.getNotBookSettleTypeSet();
        for (DynamicObject bill : payBills) {
            // Keyed by bill id, so bills sharing an id, such as several unsaved bills with id 0,
            // collapse into one entry and the last one wins.
            result.put(bill.getLong("id"), isNeedBook(bill, notBook));
        }
        return result;
    }

    private static boolean isNeedBook(DynamicObject payBill, Set<String> notBookSettleTypes) {
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        // A bill without a settlement type is never booked. A null not-booked set means every
        // settlement type is booked.
        return settleType != null && (notBookSettleTypes == null || !notBookSettleTypes.contains(settleType.getString("settlementtype")));
    }

    /** 删除关联关系：the links between each bill and its source bills. */
    public static void payBillOpDelRela(OperateOption option, DynamicObject[] payBills) {
        for (DynamicObject bill : payBills) {
            String sourceType = bill.getString("sourcebilltype");
            // Source links are removed only for bills that name a source type, and only against
            // that one type.
            if (EmptyUtil.isNoEmpty(sourceType)) {
                CasBotpHelper.deleteRation(bill.getPkValue(), new String[]{sourceType});
            }
        }
    }

    /** 草稿是否都来自付款申请单：every draft is one of the drafts of the bill's payment application. */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftIds) {
        // Returns false for an empty or null draft list, and for any bill not made from a payment
        // application.
        if (draftIds == null || draftIds.isEmpty() || !PAY_APPLY.equals(payBill.getString("sourcebilltype"))) {
            return false;
        }
        Set<Long> applyDrafts = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PAY_APPLY, "id,cas_draftinfo.draftbillinfo draftid",
                new QFilter[]{new QFilter("id", "=", payBill.getLong("sourcebillid"))})) {
            applyDrafts.add(row.getLong("draftid"));
        }
        // containsAll treats draftIds as a set, so repeated ids in it still pass. The query
        // returns one row per draft row of the application.
        return applyDrafts.containsAll(draftIds);
    }

    /** The arrival notices the bills pay, directly or through their payment applications. */
    private static Set<Long> arrivalsOf(List<DynamicObject> bills) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            long sourceId = bill.getLong("sourcebillid");
            // A direct arrival source adds its source id.
            if (ARRIVAL.equals(bill.getString("sourcebilltype")) && sourceId != 0L) {
                ids.add(sourceId);
            } else if (PAY_APPLY.equals(bill.getString("sourcebilltype")) && sourceId != 0L) {
                DynamicObject apply = QueryServiceHelper.queryOne(PAY_APPLY, "id,sourcebilltype,sourcebillid",
                        new QFilter[]{new QFilter("id", "=", sourceId)});
                if (apply != null && ARRIVAL.equals(apply.getString("sourcebilltype")) && apply.getLong("sourcebillid") != 0L) {
                    ids.add(apply.getLong("sourcebillid"));
                }
            }
        }
        return ids;
    }

    /**
     * Sets on each holder (arrival notice, letter of credit) the paid amounts (actpayamt) of the
     * payment bills linked to it: unfinished ones in lockField, finished ones in doneField.
     */
    private static void recompute(DynamicObject[] holders, List<DynamicObject> batch, WriteBackOperateEnum op,
            AbstractWriteBackConsumer consumer, Function<DynamicObject, Collection<Long>> linkOf, String lockField, String doneField) {
        // With no holders, the fields of nothing need setting and no bills are loaded.
        if (holders.length == 0) {
            return;
        }
        Set<Long> holderIds = new HashSet<>();
        for (DynamicObject holder : holders) {
            holderIds.add(holder.getLong("id"));
        }
        Set<Long> batchIds = new HashSet<>();
        batch.forEach(bill -> batchIds.add(bill.getLong("id")));
        List<DynamicObject> counted = new ArrayList<>();
        for (DynamicObject stored : BusinessDataServiceHelper.load(PAY_BILL,
                "id,billstatus,settletype,settletype.settlementtype,settletnumber,sourcebilltype,sourcebillid,actpayamt", new QFilter[0])) {
            // Every stored payment bill is loaded, and those also in the batch are dropped so that
            // their in-memory versions count instead.
            if (!batchIds.contains(stored.getLong("id"))) {
                counted.add(stored);
            }
        }
        // Stored bills come first, so storedCount marks where the batch begins. Index i >=
        // storedCount means inBatch, and the consumer then judges the bill by the running
        // operation.
        int storedCount = counted.size();
        counted.addAll(batch);
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        for (int i = 0; i < counted.size(); i++) {
            DynamicObject bill = counted.get(i);
            boolean inBatch = i >= storedCount;
            // Released bills add to neither amount.
            if (consumer.isReleased(bill, op, inBatch)) {
                continue;
            }
            // Slot 0 collects unfinished bills for lockField, and slot 1 collects finished bills
            // for doneField.
            int slot = consumer.isFinished(bill, op, inBatch) ? 1 : 0;
            for (Long holderId : linkOf.apply(bill)) {
                if (holderIds.contains(holderId)) {
                    BigDecimal[] sum = sums.computeIfAbsent(holderId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    // Example: for holder 7, an unfinished bill of 100 and a finished bill of 250
                    // give sums {100, 250}.
                    sum[slot] = sum[slot].add(bill.getBigDecimal("actpayamt"));
                }
            }
        }
        for (DynamicObject holder : holders) {
            // A holder with no counted bill gets zero in both fields, which clears any amounts it
            // held before.
            BigDecimal[] sum = sums.getOrDefault(holder.getLong("id"), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            holder.set(lockField, sum[0]);
            holder.set(doneField, sum[1]);
        }
    }
}
