/*
 * Checks that exactly one paying, bank-submitted, unvouchered, unmatched payment bill in a
 * different currency can have its amount matched to a bank transaction detail. validate first
 * takes a per-bill lock and records the locked id in the operation option. It then rejects the
 * bill if the bill or the chosen detail is inside a distributed transaction, or if the detail is
 * no longer pending. Next it checks the bill's flags in order and stops at the first failure.
 * Last, when the org considers bill journals, it checks the bank journals made from this bill
 * against the current period and their reconciliation flag.
 */
package kd.fi.cas.validator.pay;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayMatchDetailAmtValidator extends AbstractValidator {

    /**
     * Loads every field that validate reads from the bill; org is used for both the journal rule
     * and the period lookup.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("billno");
        propertys.add("billstatus");
        propertys.add("isdiffcur");
        propertys.add("iscommitbe");
        propertys.add("isvoucher");
        propertys.add("matchflag");
        propertys.add("org");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Zero or several bills abort the whole operation with an exception rather than a per-bill
        // error, because the detail id in the option can belong to only one bill.
        if(entities.length != 1) {
            throw new KDBizException(getErrorMsg());
        }
        ExtendedDataEntity extEntity = entities[0];
        DynamicObject dataEntity = extEntity.getDataEntity();
        //付款单id
        String payId = dataEntity.getString("id");
        boolean lockSuccess = MutexServiceHelper.requestWithLostTime(payId, "cas_paybill", "matchdetailamt");
        if(!lockSuccess) {
            String message = ResManager.loadKDString("单据已被其他操作锁定。", "CommonOpValidator_0", "fi-cas-opplugin");
            this.addErrorMessage(extEntity, message);
            return;
        }
        // Reached only after the lock succeeds, so the variable is set only when this validator
        // holds the lock.
        this.getOption().setVariableValue("matchdetailamt_lock_id", payId);
        //交易明细id
        String detailId = this.getOption().getVariableValue("detailId", "");
        // Empty ids are dropped, so a missing detailId leaves only the bill id to be checked
        // against distributed-transaction locks.
        List<String> businessIds = Stream.of(detailId, payId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        List<String> lockedIds = TxCheckUtil.getLocked(businessIds);
        if(lockedIds.stream().anyMatch(businessIds::contains)) {
            String message = ResManager.loadKDString("还在分布式事务中，不能操作。", "TxLockValidator_0", "fi-cas-opplugin");
            this.addErrorMessage(extEntity, message);
            return;
        }
        if (EmptyUtil.isNoEmpty(detailId)) {
            // detailId must be numeric text at this point; if no detail row is found, the pending
            // check is skipped.
            QFilter[] qFilters = new QFilter("id", "=", Long.parseLong(detailId)).toArray();
            DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,receredtype", qFilters);
            if (transDetail != null) {
                if(!ReceredtypeEnum.Pending.getValue().equals(transDetail.getString("receredtype"))) {
                    String message = ResManager.loadKDString("所选交易明细已确认，请重新选择。", "PayMatchDetailAmtValidator_4", "fi-cas-opplugin");
                    this.addErrorMessage(extEntity, message);
                    return;
                }
            }
        }

        // Each flag check below returns at its first failure and reports the same general message,
        // which states all of the required conditions at once.
        boolean isdiffcur = dataEntity.getBoolean("isdiffcur");
        if (!isdiffcur) {
            this.addErrorMessage(extEntity, this.getErrorMsg());
            return;
        }
        if (!BillStatusEnum.PAY.getValue().equals(dataEntity.getString("billstatus"))) {
            this.addErrorMessage(extEntity, this.getErrorMsg());
            return;
        }
        if (!dataEntity.getBoolean("iscommitbe")) {
            this.addErrorMessage(extEntity, this.getErrorMsg());
            return;
        }
        if (dataEntity.getBoolean("isvoucher")) {
            this.addErrorMessage(extEntity, this.getErrorMsg());
            return;
        }
        if (!AutoMatchFlagEnum.NONE.getValue().equals(dataEntity.getString("matchflag"))) {
            this.addErrorMessage(extEntity, this.getErrorMsg());
            return;
        }

        //按组织判断是否需要考虑单据日记账
        if(CasBankJournalHelper.considerBillBookJournal(DynamicObjectHelper.getPk(dataEntity, "org"))) {
            //判断单据是否有对应的日记账且该日记账已经勾兑，
            //如果勾兑，则不允许操作并给出提示
            //如果单据日记账对应的期间已结账，则提示需要反结账后重新操作。
            Set<String> payBillTypes = Sets.newHashSet("cas_paybill", "cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart");
            // Finds journals created from this bill under any of the four payment bill types,
            // keyed by the bill's numeric id.
            QFilter[] filters = new QFilter("sourcebilltype", "in", payBillTypes).and("sourcebillid", "=", dataEntity.getLong("id")).toArray();
            DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "id,ischeck,org.id,bookdate", filters);
            if(!bankJournals.isEmpty()) {
                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(DynamicObjectHelper.getPk(dataEntity, "org"));
                // With no current period, both the period check and the reconciliation check are
                // skipped.
                if(currentPeriod != null) {
                    // The period record may come back without begindate, so the full period is
                    // reloaded by id before the date comparison.
                    if(!currentPeriod.containsProperty("begindate")) {
                        currentPeriod = PeriodHelper.getPeriodById(currentPeriod.getLong("id"));
                    }
                    // There is no return inside the loop, so errors accumulate: one journal can
                    // add both messages, and several journals repeat them.
                    for(DynamicObject bankJournal : bankJournals) {
                        Date bookDate = bankJournal.getDate("bookdate");
                        // A start date after the journal's book date means the journal was booked
                        // in an earlier period, which counts as closed.
                        if(currentPeriod.getDate("begindate").after(bookDate)) {
                            String msg = ResManager.loadKDString("匹配交易明细金额，影响日记账，该付款单日记账所属期间已结账，请反结账后再操作。", "PayMatchDetailAmtValidator_2",
                                    "fi-cas-opplugin");
                            this.addErrorMessage(extEntity, msg);
                        }
                        if(bankJournal.getBoolean("ischeck")) {
                            String msg = ResManager.loadKDString("匹配交易明细金额，影响日记账，该付款单日记账已勾对，请取消勾对再操作。", "PayMatchDetailAmtValidator_3",
                                    "fi-cas-opplugin");
                            this.addErrorMessage(extEntity, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the exception for a wrong bill count and by every flag failure.
     */
    private String getErrorMsg() {
        return ResManager.loadKDString("请选择一个提交银企已付款未生成凭证的未匹配交易明细的异币别付款单。", "PayMatchDetailAmtValidator_1", "fi-cas-opplugin");
    }
}
