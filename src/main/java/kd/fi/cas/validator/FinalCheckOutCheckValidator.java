/*
 * Checks a cash-management period-end close. Each entity's org is first given an empty entry in a
 * shared distributed cache. Orgs that need bank reconciliation and have finished its
 * initialization are passed to BalanceCalculateService, which computes balance adjustment records.
 * A calculation error, or any record whose adjusted journal amount differs from its adjusted
 * statement amount, blocks the close. When the options contain closeCacheKey, messages go into the
 * cache under the org id instead of being added as errors, and the general-ledger check is
 * skipped. Otherwise each org that is configured for it is checked against the general ledger.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.FiCacheHelper;
import kd.fi.cas.util.StringUtils;

public class FinalCheckOutCheckValidator extends AbstractValidator {


    /**
     * The cache is static, so it is shared by all instances. Keys are org id strings and values
     * are the last message written for that org, or an empty string.
     */
    private static DistributeSessionlessCache cache = FiCacheHelper.getSessionlessCacheInstance("finalCheckOutRegion");
    private BalanceCalculateService balanceCalculateService;

    public FinalCheckOutCheckValidator(BalanceCalculateService service) {
        balanceCalculateService = service;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Only the presence of the variable matters, not its value. It switches every failure from
        // addMessage to a cache write.
        boolean isClosePeriod = getOption().containsVariable("closeCacheKey");
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        Map<Long, DynamicObject> orgDyObjMap = new HashMap<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> orgExDataMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finalCheckout = dataEntity.getDataEntity();
            Long orgId = finalCheckout.getDynamicObject("org").getLong("id");
            // 当期间已启用银企对账并且银企对账平衡后才允许结账
            cache.put(orgId + "", "", 60);
            // Orgs that do not need reconciliation are not added below, so they skip the balance
            // calculation and the mismatch check.
            Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(finalCheckout, isClosePeriod);
            if (checkBalance) {
                if (!FinalCheckOutHelper.getInstance().isFinishInit(finalCheckout, isClosePeriod)) {
                    String msg = ResManager
                            .loadKDString("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。", "FinalCheckOutCheckValidator_1", "fi-cas-opplugin");
                    if (isClosePeriod) {
                        cache.put(orgId + "", msg, 60);
                    } else {
                        this.addMessage(dataEntity, msg, ErrorLevel.FatalError);
                    }
                } else {
                    // All three collections are keyed by org id. A second entity with the same org
                    // replaces the map entries but adds a second id to the list.
                    orgIdList.add(orgId);
                    orgDyObjMap.put(orgId, finalCheckout);
                    orgExDataMap.put(orgId, dataEntity);
                }
            }
        }

        // 计算余额
        balanceCalculateService.setOrgList(orgIdList);
        balanceCalculateService.setOrgDynamic(orgDyObjMap);
        List<DynamicObject> adjustList = balanceCalculateService.calc();
        if (!balanceCalculateService.getErrorMsgs().isEmpty()) {
            for (Map.Entry<Long, List<String>> entry : balanceCalculateService.getErrorMsgs().entrySet()) {
                List<String> errorList = entry.getValue();
                long orgId = entry.getKey();
                // The error messages of one org are joined with CRLF into a single message.
                String msg = errorList.stream().collect(Collectors.joining("\r\n"));
                if (isClosePeriod) {
                    cache.put(orgId + "", msg, 60);
                    continue;
                }
                // orgExDataMap only holds orgs that reached the calculation, and error keys come
                // from that calculation.
                this.addMessage(orgExDataMap.get(orgId), msg, ErrorLevel.FatalError);
            }
        } else {
            // 调整后日记账余额与对账单余额不一致时不能结账
            Set<Long> removeAdjustOrgIds = new HashSet<>(adjustList.size());
            for (int i = 0; i < adjustList.size(); i++) {
                BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");
                BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");
                Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
                if (adjustStatementAmt.compareTo(new BigDecimal("0")) == 0) {
                    adjustStatementAmt = new BigDecimal("0");
                }
                if (adjustJournalAmt.compareTo(new BigDecimal("0")) == 0) {
                    adjustJournalAmt = new BigDecimal("0");
                }
                // compareTo ignores scale, so 100.0 and 100.00 count as balanced. Only a real
                // difference in value counts as a mismatch.
                if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0) {
                    String curMes = "";
                    // 银行
                    Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
                    DynamicObject bankAccount = AccountBankHelper.getAccountBankById(bankAccountId);
                    // 货币
                    Long currency = adjustList.get(i).getLong("currency_id");
                    DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
                    // The currency name is found by matching currency_id against the bank
                    // account's currency entries. If none matches, curMes stays empty in the
                    // message.
                    for (DynamicObject cur : currencyCol) {
                        Long currencyId = cur.getDynamicObject("fbasedataid").getLong("id");
                        if (currency.compareTo(currencyId) == 0) {
                            curMes = cur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();
                        }
                    }
                    // 组织
                    DynamicObject org = OrgHelper.getOrgById(orgId);
                    String msg = StringUtils.formatMessage(ResManager.loadKDString("组织：{0}、账户：{1}、币种：{2}对应的余额调节表调整后余额不平，不能结账。", "FinalCheckOutCheckValidator_0", "fi-cas-opplugin"),
                            new Object[]{org.getString("name"), bankAccount.getString("bankaccountnumber"), curMes});
                    if (isClosePeriod) {
                        cache.put(orgId + "", msg, 60);
                    } else {
                        this.addMessage(orgExDataMap.get(orgId), msg, ErrorLevel.FatalError);
                    }
                    // Every mismatch is reported. Its org's records are taken out of adjustList
                    // once all records are checked.
                    removeAdjustOrgIds.add(orgId);
                }
            }
            // When every record balances, the set is empty and removeAdjust returns at once.
            removeAdjust(adjustList, removeAdjustOrgIds);
        }
        // A batch period close, marked by closeCacheKey, skips the general-ledger check.
        if (!isClosePeriod) {
            // 总账校验 检查总账与现金管理串结状态
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject finalcheckout = dataEntity.getDataEntity();
                long orgId = finalcheckout.getDynamicObject("org").getLong("id");
                DynamicObject period = finalcheckout.getDynamicObject("period");
                if (GLBusinessHelper.isCheckWithGl(orgId)) {
                    // The check uses the entity's period id with Boolean.FALSE, and only runs for
                    // orgs where isCheckWithGl is true.
                    GLBusinessHelper.checkWithGL(orgId, period.getLong("id"), Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Drops from adjustList every record whose org id is in the given set. Matching records are
     * gathered first and removed with one removeAll, so the list is not changed while it is being
     * walked.
     */
    private void removeAdjust(List<DynamicObject> adjustList, Set<Long> removeAdjustOrgIds) {
        if (removeAdjustOrgIds.size() == 0) {
            return;
        }
        Set<DynamicObject> removeAdjust = new HashSet<>(removeAdjustOrgIds.size());
        for (int i = 0; i < adjustList.size(); i++) {
            DynamicObject adjust = adjustList.get(i);
            Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            if (removeAdjustOrgIds.contains(orgId)) {
                removeAdjust.add(adjust);
            }
        }
        if (removeAdjust.size() > 0) {
            adjustList.removeAll(removeAdjust);
        }
    }
}
