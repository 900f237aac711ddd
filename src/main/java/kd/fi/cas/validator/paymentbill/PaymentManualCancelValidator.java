/*
 * Checks which payment bills may have their journal bookings cancelled, and collects the bank and
 * cash journals that pass into a set the caller supplies. An optional match-flag rule first drops
 * bills already matched to transaction details. The remaining bill ids are mapped through
 * CasBotpHelper to their target journal ids, and all journals of each type are loaded in one
 * query. Each bill's own journals are then checked one by one with JournalAntiBookImpl.
 */
package kd.fi.cas.validator.paymentbill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.JournalAntiBookImpl;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.helper.CasBotpHelper;

public class PaymentManualCancelValidator extends AbstractValidator {

    /**
     * Owned by the caller and filled here; it holds only journals whose whole bill-and-type group
     * passed, and this class never clears it, so repeated runs keep adding to it.
     */
    private final Set<DynamicObject> checkSuccessJournals;

    public PaymentManualCancelValidator(Set<DynamicObject> checkSuccessJournals) {
        this.checkSuccessJournals = checkSuccessJournals;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] payBillEntities = this.getDataEntities();

        List<ExtendedDataEntity> payBillExtList = Lists.newArrayList(payBillEntities);

        // The match-flag rule applies only when the option cdm_promissory_book parses as true; any
        // other value, or its absence, skips it.
        String cdmPromissoryBook = this.getOption().getVariableValue("cdm_promissory_book", "false");
        if (Boolean.parseBoolean(cdmPromissoryBook)) {
            for (ExtendedDataEntity payBillEntity : payBillEntities) {
                final DynamicObject payBill = payBillEntity.getDataEntity();

                // 已做交易明细匹配或匹配异常的单据不能取消登账
                String matchflag = payBill.getString("matchflag");
                if (AutoMatchFlagEnum.ALL.getValue().equals(matchflag) || AutoMatchFlagEnum.SOME.getValue().equals(matchflag)
                        || AutoMatchFlagEnum.ERROR.getValue().equals(matchflag)) {
                    final String msg = ResManager.loadKDString(
                            "“%1$s”单据已进行交易明细匹配或匹配异常，无法取消登账。",
                            "CAS-W-161856", "fi-cas-opplugin", new Object[0]);

                    // 将即将失败的单据从集合中剔除
                    addErrorMessage(payBillEntity, String.format(msg, payBill.getString("billno")));
                    // Removing the failed bill keeps its journals from being loaded or validated
                    // below.
                    payBillExtList.remove(payBillEntity);
                }
            }
        }
        if (payBillExtList.isEmpty()) return;

        List<Long> payBillIds = payBillExtList.stream().map(p -> p.getDataEntity().getLong("id")).distinct().collect(Collectors.toList());
        Set<String> targetEntitys = Sets.newHashSet("cas_bankjournal", "cas_cashjournal");
        // The result maps each paybill id to a map from journal entity name to the ids of that
        // bill's target journals.
        Map<Long, Map<String, Set<Long>>> targetBillIdMap = CasBotpHelper.getTargetBillIdMap("cas_paybill", payBillIds, Collections.emptySet(), targetEntitys, true);

        DynamicObject[] bankJournals = getJournals("cas_bankjournal", targetBillIdMap);
        DynamicObject[] cashJournals = getJournals("cas_cashjournal", targetBillIdMap);

        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        for (ExtendedDataEntity payBillEntity : payBillExtList) {
            // Bank and cash journals are validated independently, so a bill whose bank journals
            // fail can still add its cash journals to the shared set.
            Set<DynamicObject> successBankJournals = validateJournals("cas_bankjournal", bankJournals, payBillEntity, targetBillIdMap, journalAntiBookImpl);
            Set<DynamicObject> successCashJournals = validateJournals("cas_cashjournal", cashJournals, payBillEntity, targetBillIdMap, journalAntiBookImpl);
            checkSuccessJournals.addAll(successBankJournals);
            checkSuccessJournals.addAll(successCashJournals);
        }
    }

    private Set<DynamicObject> validateJournals(String journalEntity, DynamicObject[] journals, ExtendedDataEntity payBillEntity,
                                                Map<Long, Map<String, Set<Long>>> targetBillIdMap, JournalAntiBookImpl journalAntiBookImpl) {
        long paybillId = payBillEntity.getDataEntity().getLong("id");
        // A bill with no target journals of any kind yields an empty set and no error.
        Map<String, Set<Long>> targetJournalMap = targetBillIdMap.getOrDefault(paybillId, Collections.emptyMap());
        if (targetJournalMap.isEmpty())
            return new HashSet<>(0);

        Set<Long> journalIds = targetJournalMap.getOrDefault(journalEntity, Collections.emptySet());
        if (!journalIds.isEmpty()) {
            // A journal counts only if the link map lists it and its sourcebillid equals this
            // bill, so journals linked from other bills are excluded.
            Set<DynamicObject> currentJournals = Arrays.stream(journals).filter(b -> journalIds.contains(b.getLong("id"))
                            && b.getLong("sourcebillid") == paybillId)
                    .collect(Collectors.toSet());

            if (!currentJournals.isEmpty()) {
                // The first failing journal records the exception message and discards the whole
                // group: with bank journals 100 and 101, a failure on 101 adds nothing, even
                // though 100 passed.
                try {
                    for (DynamicObject currentBankJournal : currentJournals) {
                        journalAntiBookImpl.validate(currentBankJournal);
                    }
                } catch (KDBizException e) {
                    addErrorMessage(payBillEntity, e.getMessage());
                    return new HashSet<>(0);
                }
                return currentJournals;
            }
        }

        return new HashSet<>(0);
    }

    private DynamicObject[] getJournals(String journalEntity, Map<Long, Map<String, Set<Long>>> targetBillIdMap) {
        Set<Long> allJournalIds = new HashSet<>(16);
        for (Map<String, Set<Long>> targetIdMap : targetBillIdMap.values()) {
            allJournalIds.addAll(targetIdMap.getOrDefault(journalEntity, Collections.emptySet()));
        }
        // Only the getSelector field list of this instance is used here, to choose which journal
        // fields the query loads.
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        final String selectFields = String.join(",", journalAntiBookImpl.getSelector());
        // With no ids at all, the query is skipped and an empty array is returned, so every filter
        // in validateJournals finds nothing.
        if (!allJournalIds.isEmpty()) {
            QFilter[] filters = new QFilter("id", "in", allJournalIds).toArray();
            return BusinessDataServiceHelper.load(journalEntity, selectFields, filters);
        }
        return new DynamicObject[0];
    }
}
