/*
 * Submit-time checks for agent-pay bills, run over the whole batch. They gather the org parameters
 * for all bills once, then check each bill's settlement type and, on the bank-enterprise channel,
 * each row's payee bank region and bank number format, adding per-bill messages. Payer bank
 * accounts of orgs whose TM018 value is 0 are collected per org and checked together after the
 * loop. A failure there throws and aborts the operation instead of adding a message.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 提交时校验
 */
public class AgentPayBillSubmitValidator extends AbstractValidator {
    /**
     * Matches one to twelve digits and nothing else: "12345" passes, while a 13-digit value or any
     * letter fails.
     */
    private static final String DIGITAL_LESS_12_REGEX = "^\\d{1,12}$";
    @Override
    public void validate() {
        // 收集组织id
        Set<Long> orgIdList = Arrays.stream(this.dataEntities)
                .map(c -> {
                    DynamicObject dataEntity = c.getDataEntity();
                    return dataEntity.getDynamicObject("org").getLong("id");
                })
                .collect(Collectors.toSet());
        // 各组织的TM018参数
        Map<String, Integer> params = SystemParameterHelper.getBatchTm018(new ArrayList<>(orgIdList));
        // 分录收款行非必录配置
        Map<String, Object> skipRegionMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList), "skip_payee_region");
        // Both maps are keyed by the org id as a string and read per row further down.
        Map<String, Object> skipRegionBillTypeMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIdList), "skip_payee_region_bill_ty");

        // 待校验账户：<组织, 账户-id>
        Map<Long, Set<Long>> checkMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Long orgId = info.getDynamicObject("org").getLong("id");
            // Only orgs whose TM018 value is 0 have their payer accounts collected.
            boolean tm018 = params.get(String.valueOf(orgId)) == 0;
            if(tm018){
                DynamicObject accountBank = info.getDynamicObject("payeracctbank");
                if(null != accountBank){
                    // The first account seen for an org creates its set; later ones are added to
                    // it, and the set drops repeats.
                    if(checkMap.get(orgId) == null){
                        Set<Long> accountBankIdList = new HashSet<>();
                        accountBankIdList.add(accountBank.getLong("id"));
                        checkMap.put(orgId,accountBankIdList);
                    }else{
                        Set<Long> accountBankIdList = checkMap.get(orgId);
                        accountBankIdList.add(accountBank.getLong("id"));
                        checkMap.put(orgId,accountBankIdList);
                    }
                }
            }

            DynamicObject settleType = info.getDynamicObject("settletype");
            Object delegOrg = info.get("delegorg");

            // An error arises only when both are empty, so a delegated bill may omit the
            // settlement type.
            if(CasHelper.isEmpty(settleType) && CasHelper.isEmpty(delegOrg)) {
                this.addErrorMessage(dataEntity, String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("结算方式","PaymentSubmitImpl_8","fi-cas-business")));
            }

            // 银企互联渠道：校验分录收款行信息
            String paymentChannel = info.getString("paymentchannel");
            // The channel is compared case-insensitively.
            if("bei".equalsIgnoreCase(paymentChannel)) {
                String businessType = info.getString("businesstype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                // Non-DCEP settlements always get the region checks; DCEP settlements get them
                // only when the business type is WALLETESSAY.
                boolean isCheckDcep = !isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
                boolean isCrossPay = info.getBoolean("iscrosspay");

                DynamicObjectCollection entryDoc = info.getDynamicObjectCollection("entry");
                if (entryDoc != null && entryDoc.size() > 0) {
                    for (DynamicObject entryDo : entryDoc) {
                        String beBankNumber = entryDo.getString("payeebanknumber");
                        // Rows without a payee bank number skip both the region checks and the
                        // number format check.
                        if (!EmptyUtil.isEmpty(beBankNumber)) {
                            // 非DCEP或钱包业务：收款行省市应录全
                            if (isCheckDcep) {
                                // 分录行 -收款人国别
                                DynamicObject country = entryDo.getDynamicObject("reccountry");
                                boolean isChinaMainland = CountryHelper.isChina(country);
                                // 分录行 -收款人省市（银企）
                                String provinceTxt = entryDo.getString("recprovince");
                                String cityTxt = entryDo.getString("reccity");
                                // 收款省份、城市（银企）为空时报错
                                String orgIdStr = String.valueOf(orgId);
                                boolean skipPayeeRegion = SystemParameterHelper.getBoolean(skipRegionMap.get(orgIdStr));
                                Object skipRegionBillTypesRaw = skipRegionBillTypeMap.get(orgIdStr);
                                String skipRegionBillTypes = skipRegionBillTypesRaw != null ? skipRegionBillTypesRaw.toString() : null;
                                // The skip applies only when the org flag is on and its bill-type
                                // text contains "cas_agentpaybill"; the contains test matches any
                                // substring.
                                boolean isSkipRegionForAgentPay = skipPayeeRegion && skipRegionBillTypes != null && skipRegionBillTypes.contains("cas_agentpaybill");
                                // Domestic mainland payees need both province and city. The
                                // else-if branch can only report an error for non-mainland payees,
                                // and for them only the city is required.
                                if (isChinaMainland && !isCrossPay && !isSkipRegionForAgentPay) {
                                    if (EmptyUtil.isEmpty(provinceTxt) || EmptyUtil.isEmpty(cityTxt)) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，收款行行号%s的省份（银企）、城市（银企）信息不完善，请到行名行号及时维护。",
                                                "AgentPayBillSubmint_Err00", "fi-cas-opplugin"), beBankNumber));
                                    }
                                } else if (EmptyUtil.isEmpty(cityTxt) && !isCrossPay && !isSkipRegionForAgentPay) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("操作失败，收款行行号%1$s的城市（银企）信息不完善，请到行名行号及时维护。",
                                            "AgentPayBillSubmint_Err01", "fi-cas-opplugin"), beBankNumber));
                                }
                            }
                            // 银企互联收款行行号非12位纯数字校验
                            if (!isCrossPay && !beBankNumber.matches(DIGITAL_LESS_12_REGEX)) {
                                // The row number is the entry's one-based position found by
                                // indexOf.
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("第%1$s行的收款行行号需要为不大于12位的纯数字。", "AgentPayBillSubmit_RecBankNumErr_01", "fi-cas-opplugin", entryDoc.indexOf(entryDo) + 1));
                            }
                        }

                    }
                }
            }

        }
        // Runs once after every bill has been checked. A non-empty message throws, which fails the
        // whole operation rather than marking a single bill.
        String checkMsg = AccountBankHelper.batchCanUseAccount(checkMap);
        if(EmptyUtil.isNoEmpty(checkMsg)){
            throw new KDBizException(checkMsg);
        }
    }
}
