/*
 * Checks payment bills on submit and adds an error message to each bill that breaks a rule,
 * without stopping the save of other checks. Parameters and reference data that many bills need
 * are loaded once before the loop: per-organization region-skip parameters for every bill, and,
 * only when some bills are linkage payments, financial-organization info and linkage-payment
 * relations. The loop then tests each bill in turn for entrusted-organization conflicts,
 * linkage-payment eligibility, payee region and bank-number rules on the "bei" channel, the
 * settlement type's allowed channels, and source-bill restrictions. Each check adds its own
 * message, so one bill can collect several errors.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillSubmitValidator extends AbstractValidator {

    /**
     * One to twelve ASCII digits and nothing else: "123456789012" passes, while a 13-digit value
     * or any value holding a letter or space fails.
     */
    private static final String DIGITAL_LESS_12_REGEX = "^\\d{1,12}$";

    @Override
    public void validate() {
        // Only bills that have an organization contribute, so both parameter lookups below run
        // once for the whole batch instead of once per bill.
        Set<Long> orgIds = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("org")))
                .map(e -> e.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());

        // Start as empty maps so that the get calls in the loop return null instead of failing
        // when no bill has an organization.
        Map<String, Object> skipRegionMap = new HashMap<>();
        Map<String, Object> skipRegionBillTypeMap = new HashMap<>();
        if (EmptyUtil.isNoEmpty(orgIds)) {
            skipRegionMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "skip_payee_region");
            skipRegionBillTypeMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "skip_payee_region_bill_ty");
        }
        // Defined once and used both to pick the bills for the pre-loading below and to choose the
        // per-bill checks, so the two always agree on which bills are linkage payments.
        Predicate<DynamicObject> isLinkagePayment = LinkagePaymentHelper::isLinkagePayment;

        // True only when the payment type is set and its biztype equals the FUNDS_UP value.
        Predicate<DynamicObject> isFundsUpPaymentType = data -> EmptyUtil.isNoEmpty(data.getDynamicObject("paymenttype"))
                && StringUtils.equals(data.getDynamicObject("paymenttype").getString("biztype")
                , PayAndRecBizTypeEnum.FUNDS_UP.getValue());

        // The lookups below run only when this list is non-empty, so a batch without linkage
        // payments makes no extra queries.
        List<DynamicObject> linkagePaymentList = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(isLinkagePayment).collect(Collectors.toList());

        // A null or empty set here means no restriction: the later checks skip a bill when its set
        // is empty, but an empty linkPayRelaMap rejects every linkage bill that has a payer
        // account.
        Set<Long> finRelaOrgIdSet = null;
        Set<Long> finOrgIdSet = null;
        Map<Object, DynamicObject> linkPayRelaMap = null;
        if (EmptyUtil.isNoEmpty(linkagePaymentList)) {
            // Shared by both bd_finorginfo queries so each one returns only records of the same
            // financial-organization type.
            QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");

            // Payees are gathered only from funds-up linkage bills, the only bills the payee check
            // at the loop's start applies to.
            Set<Object> payeeIdSet = linkagePaymentList.stream()
                    .filter(isFundsUpPaymentType).filter(data -> EmptyUtil.isNoEmpty(data.getLong("payee")))
                    .map(data -> data.getLong("payee")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(payeeIdSet)) {
                QFilter orgFilter = new QFilter("org.id", "in", payeeIdSet);
                Map<Object, DynamicObject> finOrgInfoMap = BusinessDataServiceHelper.loadFromCache("bd_finorginfo"
                        , "id,org", new QFilter[]{orgFilter, typeFilter});
                if (finOrgInfoMap != null && finOrgInfoMap.size() > 0) {
                    // Holds the organization ids behind the matching records, which the loop
                    // compares with each bill's payee id.
                    finRelaOrgIdSet = finOrgInfoMap.values().stream()
                            .filter(finOrg -> EmptyUtil.isNoEmpty(finOrg.getDynamicObject("org")))
                            .map(finOrg -> finOrg.getDynamicObject("org").getLong("id"))
                            .collect(Collectors.toCollection(HashSet::new));
                }
            }

            // Payer bank primary keys are matched directly against bd_finorginfo ids.
            Set<Object> payerBankIdSet = linkagePaymentList.stream()
                    .filter(data -> EmptyUtil.isNoEmpty(data.getDynamicObject("payerbank")))
                    .map(data -> data.getDynamicObject("payerbank").getPkValue()).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(payerBankIdSet)) {
                QFilter idFilter = new QFilter("id", "in", payerBankIdSet);
                Map<Object, DynamicObject> finOrgInfoMap = BusinessDataServiceHelper.loadFromCache("bd_finorginfo"
                        , "id", new QFilter[]{idFilter, typeFilter});
                if (finOrgInfoMap != null && finOrgInfoMap.size() > 0) {
                    // Keys are turned into Long through their text form so that contains with
                    // payerBank.getLong("id") matches whatever key type the cache returns.
                    finOrgIdSet = finOrgInfoMap.keySet().stream().map(finOrgId -> Long.parseLong(finOrgId.toString()))
                            .collect(Collectors.toSet());
                }
            }

            Set<Object> payerAccountIdSet = linkagePaymentList.stream()
                    .filter(data -> EmptyUtil.isNoEmpty(data.getDynamicObject("payeracctbank")))
                    .map(data -> data.getDynamicObject("payeracctbank").getPkValue()).collect(Collectors.toSet());

            // A single relation query covers every payer account in the batch; each bill later
            // keeps only relations with its own currency and account.
            QFilter linkPayFilter = new QFilter("entryentity.e_account", "in", payerAccountIdSet);
            linkPayFilter.and("acctpaymodel", "=", "0");
            linkPayFilter.and("enable", "=", true);
            // 联动支付关系
            linkPayRelaMap = BusinessDataServiceHelper.loadFromCache("am_linkpayrelation"
                    , "id,currency,entryentity.e_account", new QFilter[]{linkPayFilter});

        }

        // Checks run in a fixed order and never return early, so every failing rule on a bill is
        // reported together.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Long payee = info.getLong("payee");
            DynamicObject payerBank = info.getDynamicObject("payerbank");
            DynamicObject payerAccountBank = info.getDynamicObject("payeracctbank");
            DynamicObject currency = info.getDynamicObject("currency");
            // The error is raised when an entrusted organization is set together with any of
            // settlement type, payer bank account or payer cash account.
            if (EmptyUtil.isNoEmpty(info.getDynamicObject("entrustorg")) &&
                    (
                            EmptyUtil.isNoEmpty(info.getDynamicObject("settletype"))
                                    || EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctbank"))
                                    || EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctcash"))
                    )
            ) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“委托付款组织”有值时，“结算方式”和“付款账号”不能有值。", "CAS-E-885030", "fi-cas-opplugin", new Object[0]));
            }
            if (isLinkagePayment.test(info)) {
                // 资金上存收款方是主动上存结算中心的单位
                if (isFundsUpPaymentType.test(info)
                        && EmptyUtil.isNoEmpty(finRelaOrgIdSet) && EmptyUtil.isNoEmpty(payee)
                        && finRelaOrgIdSet.contains(payee)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请更换其他结算方式，主动上存结算中心资金无法使用联动支付。",
                            "PayBillLinkagePayment_0", "fi-cas-opplugin", new Object[0]));
                }

                // Set when the bank check has already failed, so the account check below does not
                // add the same message a second time.
                boolean existPayerBankValid = false;
                // 付款银行属于该类金融机构时不支持联动支付
                if (EmptyUtil.isNoEmpty(finOrgIdSet) && EmptyUtil.isNoEmpty(payerBank) && finOrgIdSet.contains(payerBank.getLong("id"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。",
                            "PayBillLinkagePayment_1", "fi-cas-opplugin", new Object[0]));
                    existPayerBankValid = true;
                }

                // The account check runs only when the bank passed and a payer account is present;
                // with no relations loaded at all, any such bill fails.
                if (!existPayerBankValid && EmptyUtil.isNoEmpty(payerAccountBank)) {
                    if (linkPayRelaMap == null || linkPayRelaMap.size() == 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。",
                                "PayBillLinkagePayment_1", "fi-cas-opplugin", new Object[0]));
                    } else {
                        // A bill passes when some relation has the bill's currency and an entry
                        // whose account id equals the payer account id. Relations without a
                        // currency, and entries without an account, are skipped.
                        boolean existRela = linkPayRelaMap.values().stream()
                                .filter(
                                        linkPayRela -> EmptyUtil.isNoEmpty(linkPayRela.getDynamicObject("currency"))
                                                && linkPayRela.getDynamicObject("currency").getLong("id") == currency.getLong("id")
                                ).anyMatch(linkPayRela -> {
                                    DynamicObjectCollection entries = linkPayRela.getDynamicObjectCollection("entryentity");
                                    return entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_account")))
                                            .anyMatch(e -> e.getDynamicObject("e_account").getLong("id") == payerAccountBank.getLong("id"));
                                });
                        if (!existRela) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户不支持联动支付。请更换其他结算方式或更换付款账户。",
                                    "PayBillLinkagePayment_1", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }
            }

            //付款渠道为银企的校验逻辑：是否跨境，是否DCEP
            String currentPaymentChannel = info.getString("paymentchannel");
            // The channel name is compared here ignoring case, unlike the exact match used against
            // the settlement type's channel list further down.
            if ("bei".equalsIgnoreCase(currentPaymentChannel)) {
                String businessType = info.getString("businesstype");
                DynamicObject settleType = info.getDynamicObject("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                boolean isCrossPay = info.getBoolean("iscrosspay");
                /**
                 * 非DCEP结算方式，或数字钱包业务，走此校验逻辑
                 */
                boolean isCheckDcep = !isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
                if (isCheckDcep) {
                    //境内跨境
                    DynamicObject country = info.getDynamicObject("reccountry");
                    boolean isChinaMainland = CountryHelper.isChina(country);
                    String provinceTxt = info.getString("recprovince");
                    String cityTxt = info.getString("reccity");
                    // The organization id is turned into a string because the parameter maps are
                    // keyed by that text.
                    String orgIdStr = String.valueOf(info.getDynamicObject("org").getLong("id"));
                    // 根据参数判断是否跳过收款方区域信息校验
                    boolean skipPayeeRegion = SystemParameterHelper.getBoolean(skipRegionMap.get(orgIdStr));
                    Object skipRegionBillTypesRaw = skipRegionBillTypeMap.get(orgIdStr);
                    String skipRegionBillTypes = skipRegionBillTypesRaw != null ? skipRegionBillTypesRaw.toString() : null;
                    // Skipping needs both the flag and a bill-type list containing "cas_paybill"
                    // as a substring, so a value such as "x,cas_paybill" qualifies.
                    boolean isSkipRegionForPayBill = skipPayeeRegion && skipRegionBillTypes != null && skipRegionBillTypes.contains("cas_paybill");
                    // Mainland, non-cross-border bills need both province and city. Every other
                    // case falls to the else branch, where only the city is required, and only
                    // when the payment is not cross-border and not skipped.
                    if (isChinaMainland && !isCrossPay && !isSkipRegionForPayBill) {
                        if (EmptyUtil.isEmpty(provinceTxt) || EmptyUtil.isEmpty(cityTxt)) {
                            String msg = ResManager.loadKDString("操作失败，收款银行的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。",
                                    "PaymentBillSubmint_Err00", "fi-cas-opplugin", new Object[0]);
                            this.addErrorMessage(dataEntity, msg);
                        }
                    } else {
                        if (EmptyUtil.isEmpty(cityTxt) && !isCrossPay && !isSkipRegionForPayBill) {
                            String msg = ResManager.loadKDString("操作失败，收款银行的城市（银企）信息不完善，请到【行名行号】及时维护。",
                                    "PaymentBillSubmint_Err01", "fi-cas-opplugin", new Object[0]);
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }

                //收款方银行行号校验位数
                String recbanknumber = info.getString("recbanknumber");
                // Checked only for non-empty numbers on payments that are not cross-border and
                // whose business type is not WALLETUP.
                if (StringUtils.isNotEmpty(recbanknumber) && !isCrossPay && !PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
                    if (!recbanknumber.matches(DIGITAL_LESS_12_REGEX)) {
                        String msg = ResManager.loadKDString("收款方的银行行号需要为不大于12位的纯数字。",
                                "PaymentBillSubmit_RecBankNumErr_01", "fi-cas-opplugin", new Object[0]);
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }

            // Runs for every bill, whatever the channel; both the settlement type's channel list
            // and the bill's own channel must be non-empty.
            DynamicObject settlementType = info.getDynamicObject("settletype");
            if (Objects.nonNull(settlementType)) {
                String paymentChannel = settlementType.getString("paymentchannel");
                if (StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)) {
                    // The comma-separated list is split and empty pieces are dropped, so "a,,b"
                    // yields {"a","b"}; membership is then an exact, case-sensitive match.
                    Set<String> paymentChannels = Arrays.stream(paymentChannel.split(","))
                            .parallel()
                            .filter(StringUtils::isNotEmpty)
                            .collect(Collectors.toSet());
                    if (!paymentChannels.contains(currentPaymentChannel)) {
                        // Allowed channel codes are turned into display names through
                        // PaymentChannelEnum for the message.
                        String join = paymentChannels.stream()
                                .map(PaymentChannelEnum::getName)
                                .collect(Collectors.joining(","));
                        // Placeholder 1 takes the settlement type's name and placeholder 2 the
                        // joined channel names.
                        String error = String.format(
                                ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改后提交。", "PaymentDynamicValidator_5",
                                        "fi-cas-opplugin", new Object[0]),
                                settlementType.getString("name"), join
                        );
                        this.addErrorMessage(dataEntity, error);
                    }
                }
            }

            //源单为信用证到单且委托付款组织有值时提示错误
            if ("lc_arrival".equals(info.getString("sourcebilltype"))
                    && EmptyUtil.isNoEmpty(info.get("entrustorg"))) {
                String msg = ResManager.loadKDString("信用证到单对应的付款，是已经付款完成的被动扣款，不存在委托付款场景，请清空委托付款组织字段值后再提交。", "CAS-E-712336", "fi-cas-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
