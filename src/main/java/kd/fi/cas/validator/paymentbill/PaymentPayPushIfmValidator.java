/*
 * Checks each payment bill in a batch before it is submitted for internal settlement, and records
 * a message against every bill that breaks a rule. Status, internal-account flags and
 * account-usability results are fetched once for the whole batch, so the per-bill loop only reads
 * maps keyed by bill id or by the bill object itself. Rules run in a fixed order, and many end
 * with continue, so a bill stopped early gets only one message. The later account and payee checks
 * can each add a message to the same bill. A closed payer account throws instead, which aborts
 * validation of the whole batch rather than flagging one bill.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单提交内部结算校验
 */
public class PaymentPayPushIfmValidator extends AbstractValidator {
    /**
     * Resource project name passed with the localized message keys below.
     */
    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public void validate() {
        // Ids and entities are listed in dataEntities order; the ids feed the status lookup and
        // the entities feed the two account lookups.
        List<Long> ids = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<DynamicObject> dynamicObjects = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Looks up each bill's status by id under cas_paybill; the BEING and AUDIT checks read
        // this map rather than a field on the entity.
        Map<Long, String> idStatusMap = BillStatusHelper.batchIdToStatus("cas_paybill", ids);
        Map<Long, Boolean> idToIsIfm = PayBillCrossHelper.batchIsIfmAcc(dynamicObjects, "payeracctbank");   // 验证内部账户
        // Keyed by the entity objects from this list, so the later lookup with info uses the same
        // object that was passed in here.
        Map<DynamicObject, Boolean> objCanUseAcc = AccountBankHelper.batchCanUseAccountMap(dynamicObjects);

        // Both error-code holders are created once per call and reused for every bill.
        CasErrorCode casErrorCode = new CasErrorCode();
        PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject settleType = info.getDynamicObject("settletype");
            //结算方式类别为信用证开立，不允许提交银企或提交内部结算
            if(PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)){
                // Credit-letter opening is rejected before any status check, and nothing further
                // is checked for that bill.
                addErrorMessage(dataEntity, ResManager.loadKDString("付款处理单结算方式类别是信用证开立，不允许提交银企或提交内部结算。",
                        "PaymentPayPushIfmValidator_16", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 委托付款暂不支持提交内部结算
            if(EmptyUtil.isNoEmpty(info.get("entrustorg"))){
                // Any non-empty entrusting organization makes this an entrusted payment, which is
                // refused outright.
                addErrorMessage(dataEntity, ResManager.loadKDString("委托付款场景暂不支持提交内部结算。",
                        "PaymentPayPushIfmValidator_15", SYSTEM_TYPE, new Object[0]));
                continue;
            }

            // BEING is tested before AUDIT so that an already-submitted bill gets the resubmission
            // message instead of the generic not-audited one.
            if(BillStatusEnum.BEING.getValue().equals(idStatusMap.get((info.getLong("id"))))){
                addErrorMessage(dataEntity, ResManager.loadKDString("已提交结算中心的付款单不允许再次提交。",
                        "PaymentPayPushIfmValidator_13", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // A bill whose id is missing from the status map yields null, which never equals the
            // AUDIT value, so it is reported as not audited.
            if (!BillStatusEnum.AUDIT.getValue().equals(idStatusMap.get((info.getLong("id"))))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核状态的单据允许提交内部结算。",
                        "PaymentPayPushIfmValidator_10", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            if (PaymentBillPluginHelper.payIdentify(info)) {
                // When payIdentify returns true, the bill counts as a passive payment and is
                // rejected.
                addErrorMessage(dataEntity, ResManager.loadKDString("请确认付款，被动付款业务不允许提交内部结算。",
                        "PaymentPayPushIfmValidator_11", SYSTEM_TYPE, new Object[0]));
                continue;
            }

            // 非联动支付时，付款账户必须是内部账户，才能提交内部结算
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
            // Non-linkage payments need the payer bank account flagged as internal in the batch
            // map. Linkage payments skip that test but must name an inner account and a usage
            // text. Neither branch continues, so these messages can appear together with later
            // ones.
            if (!isLinkagePayment && !idToIsIfm.get(info.getLong("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款账户为内部账户时才能提交内部结算。",
                        "PaymentPayPushIfmValidator_14", SYSTEM_TYPE, new Object[0]));
            }
            // 联动支付，内部账户和用途为必须录入
            if (isLinkagePayment){
                if (info.getDynamicObject("inneraccount") == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("联动支付提交内部结算付款账户必须关联内部账户。",
                            "PaymentPayPushIfmValidator_0", SYSTEM_TYPE, new Object[0]));
                }
                if (StringUtils.isBlank(info.getString("usage"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("联动支付提交内部结算，转账附言必填。",
                            "PaymentPayPushIfmValidator_6", SYSTEM_TYPE, new Object[0]));
                }
            }

            // 由交易明细生成的付款单不允许再提交内部结算
            if (!CasHelper.isEmpty(info.get("sourcebillid")) && !CasHelper.isEmpty(info.get("sourcebilltype"))
                    && (info.getString("sourcebilltype").equals("bei_transdetail_cas") || info.getString("sourcebilltype").equals("bei_transdetail") || info.getString("sourcebilltype").equals("bei_intelpay"))) {
                // This rule applies only when source id and source type are both non-empty and the
                // type is one of the three transaction-detail or intelligent-payment types; such
                // bills are stopped here.
                addMessage(dataEntity, ResManager.loadKDString("由交易明细生成的付款单，不允许再提交内部结算。",
                        "PaymentPayPushIfmValidator_9", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // Cross-currency bills are flagged but still go on to the remaining checks.
            if (info.getBoolean("isdiffcur")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("内部金融暂不支持异币种支付处理，请确认后再操作。", "PaymentPayPushIfmValidator_8", "fi-cas-opplugin", new Object[0]));
            }

            String recBankNumber = info.getString("recbanknumber");
            Object bankPkValue = info.get("payeeacctbank");
            // Only when the payee bank account is not internal does an empty receiving bank number
            // stop the bill; internal payee accounts need no bank number.
            boolean isInnerAcc = PayBillCrossHelper.isInnerAcct(bankPkValue);
            if (!isInnerAcc) {
                if(CasHelper.isEmpty(recBankNumber)){
                    addMessage(dataEntity, ResManager.loadKDString("收款行名行号为空，不能提交内部结算。",
                            "PaymentPayPushIfmValidator_7", SYSTEM_TYPE, new Object[0]));
                    continue;
                }
            }

            // 校验组织是否已完成初始化
            if(!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))){
                // An organization that has not finished initialization stops the bill, and the
                // message names the organization by its localized name.
                addMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(
                        CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
                continue;
            }else{
                //校验付款账户
                DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
                if (payerAcctBank == null) {
                    // A missing payer account stops the bill; the message fills the null-field
                    // template with the localized account label.
                    addMessage(dataEntity, String.format(paymentErrorCode.BILL_CANNOT_NULL().getMessage(),
                            ResManager.loadKDString("付款账户", "PayentBillCommitBEValidator_2", SYSTEM_TYPE, new Object[0])));
                    continue;
                }
                if (AccountBankHelper.isClosed(payerAcctBank.getLong("id"))) {
                    // A closed payer account throws a business exception carrying the account
                    // number, which ends validation for every remaining bill in the batch.
                    throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), payerAcctBank.getString("number")));
                }

                // 校验收款人实名和收款账号
                if (CasHelper.isEmpty(info.getString("payeename")) || CasHelper.isEmpty(info.getString("recaccbankname"))) {
                    // Payee name and receiving bank name are tested together, so a missing value
                    // in either one gives the same real-name message.
                    addMessage(dataEntity, ResManager.loadKDString("收款人实名为空，不能提交内部结算。",
                            "PaymentPayPushIfmValidator_1", SYSTEM_TYPE, new Object[0]));
                }
                if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                    addMessage(dataEntity, ResManager.loadKDString("收款账号为空，不能提交内部结算。",
                            "PaymentPayPushIfmValidator_2", SYSTEM_TYPE, new Object[0]));
                }
                // 付款账户非内部账户时校验收款方省、市、国家
                if (!info.getBoolean("iscrosspay") && !idToIsIfm.get(info.getLong("id"))) {
                    // Province, city and country are required only when the bill is not a
                    // cross-border payment and the payer account is not internal. Each missing
                    // value adds its own message.
                    if(CasHelper.isEmpty(info.getString("recprovince"))){
                        addMessage(dataEntity, ResManager.loadKDString("收款方省为空，不能提交内部结算。",
                                "PaymentPayPushIfmValidator_3", SYSTEM_TYPE, new Object[0]));
                    }
                    if(CasHelper.isEmpty(info.getString("reccity"))){
                        addMessage(dataEntity, ResManager.loadKDString("收款方市为空，不能提交内部结算。",
                                "PaymentPayPushIfmValidator_4", SYSTEM_TYPE, new Object[0]));
                    }
                    if(CasHelper.isEmpty(info.getString("reccountry"))){
                        addMessage(dataEntity, ResManager.loadKDString("收款方国家为空，不能提交内部结算。",
                                "PaymentPayPushIfmValidator_5", SYSTEM_TYPE, new Object[0]));
                    }
                }

                // tm018 is the organization-level result of isBizBillCommitBe; account
                // authorization and account status are checked only when it is true.
                boolean tm018 = SystemParameterHelper.isBizBillCommitBe(info.getDynamicObject("org").getLong("id"));
                if(tm018) {
                    DynamicObject accountBank = info.getDynamicObject("payeracctbank");
                    // If the organization may not use the payer account, the bill stops before the
                    // account record is reloaded.
                    if(!objCanUseAcc.get(info)) {
                        addMessage(dataEntity, casErrorCode.ORG_NOT_ACCTAUTH().getMessage());
                        continue;
                    }
                    // Reloads the account from cache with only id and acctstatus, so the status
                    // comes from the bank account record rather than from the copy the bill
                    // carries.
                    accountBank = BusinessDataServiceHelper.loadSingleFromCache(
                            accountBank.getPkValue(),
                            "bd_accountbanks", "id, acctstatus");
                    String acctstatus = accountBank.getString("acctstatus");
                    // normal passes and freeze gets the dedicated frozen-account message. Any
                    // other status is put into the account-status template under its
                    // BankAcctStatusEnum name.
                    if (!"normal".equals(acctstatus)) {
                        if ("freeze".equals(acctstatus)) {
                            // 账户冻结
                            addMessage(dataEntity, casErrorCode.ACCT_IS_FREEZE().getMessage());
                        } else {
                            String msg = String.format(ResManager.loadKDString("账户%s。",
                                    "PSD-E-138862", SYSTEM_TYPE, new Object[0]),
                                    BankAcctStatusEnum.getName(acctstatus));
                            addMessage(dataEntity, msg);
                        }
                    }
                }
            }
        }
    }
}
