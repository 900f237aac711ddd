/*
 * Checks, before a payment bill is confirmed, that its journal entries can be built. For each bill
 * in the batch it first writes the current user as cashier and fixes the pay date and book date
 * from per-org system parameters. It then keeps only the bills that need journal entries and hands
 * them to the JournalServiceAdapter in validation mode. Every per-bill exception that comes back
 * is attached to that bill as an error. The adapter comes from the constructor and is used only
 * once, after all bills have been filtered.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单确认付款时分录生成校验
 */
public class PaymentPayJournalServiceValidator extends AbstractValidator {
    private JournalServiceAdapter journalServiceAdapter = null;

    public PaymentPayJournalServiceValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        // 单据校验
        List<DynamicObject> bizBills = new ArrayList<>(10);
        // A draftbillno variable marks the call as coming from the draft side. A cdmbook variable
        // asks for entries even then.
        boolean isFromCdm = getOption().getVariables().containsKey("draftbillno");
        boolean cdmBook = getOption().getVariables().containsKey("cdmbook");
        long currUserId = RequestContext.get().getCurrUserId();
        // Map from bill id to whether that bill needs a journal; isNeedBook reads it and treats
        // absent ids as false.
        Map<Long, Boolean> isNeedBooks = PayBillHepler.isNeedBookJournal(getDynamicObjs());

        // Entities with no data entity, no org or an empty org id are left out, so the batched
        // parameter lookups below only query real orgs.
        Set<Long> orgIds = Arrays.stream(dataEntities)
                .filter(o -> o.getDataEntity() != null)
                .filter(d -> CasHelper.isNotEmpty(d.getDataEntity().getDynamicObject("org")) &&
                        CasHelper.isNotEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1052");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);

        Map<String, Object> paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "selectpaydate");
        Map<String, String> params = getOption().getVariables();
        // A missing cs1046 variable becomes an empty string, so the date helper never receives
        // null for it.
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs105");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizBill = dataEntity.getDataEntity();
            // The cashier is written on every bill, including the bank-enterprise bills skipped
            // below.
            bizBill.set("cashier", currUserId);
            // Dates are set before the skip, so even bills that get no journal still have their
            // pay and book dates filled in.
            setBookPayDate(syncBookDate, initCashes, paydateMap, params, cs1046, bizBill, orgParamMap);
            // 无委托组织，且不是票据来源或票据要求分录时才需要分录
            boolean isNeedBook = CasHelper.isEmpty(bizBill.get("entrustorg")) && (!isFromCdm||cdmBook);
            // 银企联的不需要分录
            if ("bei".equals(bizBill.getString("paymentchannel")) && PaymentBillPluginHelper.paymentIdentify(bizBill)) {
                // Bills on the bei channel that pass paymentIdentify are left out of journal
                // validation.
                continue;
            }

            DynamicObject settleType = bizBill.getDynamicObject("settletype");

            // With no settle type the bill counts as not promissory.
            boolean isPromissory = settleType != null ? SettleMentTypeEnum.PROMISSORY.getValue()
                    .equals(settleType.getString("settlementtype")) : false;
            // Promissory bills are checked only when the call comes from the draft side; all other
            // bills are always checked.
            if(isFromCdm||!isPromissory){

                String orgId = bizBill.getDynamicObject("org").getString("id");
                // Only the cs105 values "0" and "3" for the bill's org allow entries, looked up by
                // the org id as a string.
                boolean isBillBookJournal = "0".equals(orgParamMap.get(String.valueOf(orgId))) || "3".equals(orgParamMap.get(String.valueOf(orgId)));
                // All three gates must pass: the org parameter, the no-entrust-org and draft-side
                // rule, and the per-bill flag from isNeedBookJournal.
                if(isBillBookJournal && isNeedBook && isNeedBook(isNeedBooks, bizBill.getLong("id"))) {
                    bizBills.add(bizBill);
                }
            }
        }
        // 校验分录生成，并把失败原因写到对应单据上
        if (bizBills.size() > 0) {
            // validateBooks fills this map with bill id to failure. Bills with no entry passed.
            Map<Long, Exception> errorResult = new HashMap<>();
            PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
            // Runs the builder in validation mode for this check.
            builder.setIsValidata(Boolean.TRUE);
            builder.setOption(getOption());

            journalServiceAdapter.validateBooks(builder, bizBills, errorResult);
            // The loop covers every entity, not just the filtered bills. Entities with no failure
            // recorded get no message.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                Exception bookException = errorResult.get((Long) info.getLong("id"));
                if (null != bookException) {
                    addMessage(dataEntity, bookException.getMessage(), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Picks the pay date by source bill type, then lets BookDateHelper derive the book date from
     * it. For bei_intelpay and cas_claimcenterbill, confirmPayDate is called with an extra false
     * argument. For fca_transupbill that already has a paydate, that date is kept. For any other
     * source, including fca_transupbill without a paydate, the default confirmPayDate is used.
     */
    private void setBookPayDate(Map<String, Object> syncBookDate, Map<Long, DynamicObject> initCashes, Map<String, Object> paydateMap, Map<String, String> params, String cs1046, DynamicObject bizBill, Map<String, Object> orgParamMap) {
        Date payDate;
        String sourceBillType = bizBill.getString("sourcebilltype");
        if ("bei_intelpay".equals(sourceBillType) || "cas_claimcenterbill".equals(sourceBillType)) {
            payDate = PaymentPayHelper.confirmPayDate(bizBill, cs1046, params, paydateMap, false);
        } else if ("fca_transupbill".equals(sourceBillType) &&
                EmptyUtil.isNoEmpty(bizBill.getDate("paydate"))) {
            payDate = bizBill.getDate("paydate");
        } else {
            payDate = PaymentPayHelper.confirmPayDate(bizBill, cs1046, params, paydateMap);
        }

        BookDateHelper.payBookDate(syncBookDate, initCashes, bizBill, payDate, orgParamMap);
    }

    private List<DynamicObject> getDynamicObjs() {
        List<DynamicObject> bizBills = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            bizBills.add(dataEntity.getDataEntity());
        }
        return bizBills;
    }

    /**
     * Returns false both when the id is missing from the map and when its value is false.
     */
    private boolean isNeedBook(Map<Long, Boolean> isNeedBooks, Long billId) {
        return isNeedBooks.get(billId) != null && isNeedBooks.get(billId) ? true : false;
    }
}
