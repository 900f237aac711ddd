/*
 * Validates agent-pay bills on save or submit, adding an error message to each failing bill
 * without stopping its other checks. Before the loop it batch-loads the currencies each referenced
 * payer bank account and cash account supports. Each bill is then checked in turn: its status and
 * entry rows, a selector of required fields trimmed by delegation, settlement type and system
 * parameters, amounts, exchange rate, currency support, and the save service's own validation.
 * Bank-enterprise-channel rows also get payee-detail checks that depend on cross-border settings.
 * The only change made to a bill is clearing a delegating org that equals its own org.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayBillSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取付款账户id、币别
        List<Long> payerAccIdList = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("payeracctbank"))
                .filter(Objects::nonNull)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        List<Long> cashAccIdList = Arrays.stream(dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("accountcash"))
                .filter(Objects::nonNull)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        // Both maps are keyed by account primary key and looked up per bill with getPkValue
        // further down.
        Map<Object, List<Long>> currencyPksMap = AccountBankHelper.getBatchCurrencyPks("bd_accountbanks", payerAccIdList);
        Map<Object, List<Long>> cashCurrencyPksMap = AccountBankHelper.getBatchCurrencyPks("cas_accountcash", cashAccIdList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            // Called before any amount field of this bill is read by the checks below.
            AgentPayBillHelper.decodeAmount(info);

            // A wrong status only adds a message; the remaining checks still run, so one bill can
            // collect several errors.
            if (!info.getString("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("单据必须处于暂存状态才能提交。", "AgentPayErrorCode_0", "fi-cas-business"));
            }
            // 分录非空判断
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            if (entry.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分录不能为空。", "AgentPaySubmitImpl_0", "fi-cas-business"));
            }
            // Holds the field names later passed to CheckUtils.checkEmpty; the branches below
            // remove names whose emptiness must not be reported for this bill.
            List<String> selector = AgentPayServiceHelper.getSelector();
            if (info.get("delegorg") != null) {
                // 若委托方与付款方配置相同，则进行修复
                DynamicObject org = info.getDynamicObject("org");
                // When the delegating org is the bill's own org, the field is cleared on the bill.
                // The cleared bill then goes through the cash or non-cash checks below like any
                // bill without a delegating org.
                if (org != null && info.getDynamicObject("delegorg").getPkValue().equals(org.getPkValue())) {
                    info.set("delegorg", null);
                } else {
                    // For a real delegation, any settlement type or payer account is an error, and
                    // both account fields leave the selector so their emptiness is not reported.
                    if (info.getDynamicObject("settletype") != null || info.getDynamicObject("payeracctbank") != null || info.getDynamicObject("accountcash") != null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("委托其他公司付款，无需填写付款账户和结算方式。", "AgentPaySubmitImpl_7", "fi-cas-business"));
                    }
                    selector.remove("payeracctbank");
                    selector.remove("accountcash");
                }

            }
            if (info.get("delegorg") != null) {
                // A real delegation needs no cash or non-cash account checks.
            } else if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                // 现金
                selector.remove("payeracctbank");
                // Cash settlement: the cash account becomes required, and a filled bank account is
                // an error.
                CheckUtils.setPropMustInput(info, true, "accountcash");
                if (EmptyUtil.isNoEmpty(info.getDynamicObject("payeracctbank"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型为现金，银行账户应为空。", "AgentPaySubmitImpl_1",
                            "fi-cas-business"));
                }

            } else {
                // 非现金
                selector.remove("accountcash");
                // Non-cash settlement, including a missing settlement type: the bank account
                // becomes required, and a filled cash account is an error.
                CheckUtils.setPropMustInput(info, true, "payeracctbank");
                if (EmptyUtil.isNoEmpty(info.getDynamicObject("accountcash"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式类型非现金，现金账户应为空。", "AgentPaySubmitImpl_2",
                            "fi-cas-business"));
                }
            }
            // When the org's parameter for this settlement type turns the check off, payeracctbank
            // is dropped from the selector even after the non-cash branch kept it. The must-input
            // flag set earlier is left as it is.
            boolean isCheckOurAcc = PaymentQueryHelper
                    .isCheckOurAccBySysParam(info.getDynamicObject("org"), info.getDynamicObject("settletype"));
            // 是否校验本方银行账号非空
            if (!isCheckOurAcc) {
                selector.remove("payeracctbank");
            }
            // Encrypted bills are not required to have e_localamt.
            if (info.getBoolean("isencryption")) {
                selector.remove("e_localamt");
            }
            // An empty string means every remaining selector field is filled; otherwise the
            // returned text is added as a single message.
            String checkEmpty = CheckUtils.checkEmpty(info, selector);
            if (checkEmpty.length() > 0) {
                this.addErrorMessage(dataEntity, checkEmpty);
            }
            // 分录金额不能为负数
            for (int i = 0; i < entry.size(); i++) {
                BigDecimal amount = entry.get(i).getBigDecimal("e_amount");
                // A compareTo result above zero means the amount is below zero, so zero is
                // allowed. Rows are reported one-based: index 0 appears as row 1.
                if (BigDecimal.ZERO.compareTo(amount) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分录第%s行，金额不能为负数。", "AgentPaySubmitImpl_3",
                            "fi-cas-business"), (i + 1)));
                }
            }
            // 汇率须为正数
            if (info.getBigDecimal("exchangerate").doubleValue() <= 0) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("汇率应为正数。", "AgentPayErrorCode_12", "fi-cas-business"));
            }
            // 请重新选择付款账户，当前币别不支持
            Collection<Long> supportedCurrencies = null;
            DynamicObject accountCash = info.getDynamicObject("accountcash");
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            // The bank account takes precedence over the cash account. If neither is set, or the
            // account has no map entry, supportedCurrencies stays null and the check is skipped.
            // Example: the bank account supports currency ids 1 and 7 and the pay currency is 3,
            // so the error is added.
            if (payerAcctBank != null) {
                supportedCurrencies = currencyPksMap.get(payerAcctBank.getPkValue());
            } else if (accountCash != null) {
                supportedCurrencies = cashCurrencyPksMap.get(accountCash.getPkValue());
            }
            Long payCurId = info.getLong("currency.id");
            // With isdiffcur set, the currency checked is dpcurrency rather than currency.
            if (info.getBoolean("isdiffcur")) {
                payCurId = info.getLong("dpcurrency.id");
            }
            if (supportedCurrencies != null && !supportedCurrencies.contains(payCurId)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请重新选择付款账户，当前币别不支持。", "AgentPaySubmitImpl_4", "fi-cas-business"));
            }
            // Runs after this validator's own field checks for the bill.
            AgentPayBillFactory.getSaveService().validate(info);
            DynamicObject pt = info.getDynamicObject("paymenttype");
            // A missing payment type yields a null biztype, so it produces the same error as an
            // empty business type.
            String biztype = Optional.ofNullable(pt).map(value -> value.getString("biztype")).orElse(null);
            if (StringUtils.isEmpty(biztype)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型。",
                        "CheckUtils_6", "fi-cas-common"));
            }

            // The pay amount is compared with the encrypted entry amounts when isencryption is
            // set, and with plain entry amounts otherwise; a null message means they agree.
            if (info.getBoolean("isencryption")) {
                String message = CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_encryptamount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                }
            } else {
                String message = CheckUtils.checkAmtEqualEAmt(info, "payamount", "e_amount");
                if (null != message) {
                    this.addErrorMessage(dataEntity, message);
                }
            }
            // 跨境支付及银企互联收款信息校验
            boolean isCrossPay = info.getBoolean("iscrosspay");
            DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
            // A cross-border bill without a trade type gets this error, and all of the entry
            // checks below are skipped for it.
            if (isCrossPay && crossTranType == null) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("跨境支付时，交易类型必填。", "AgentPaySubmitImpl_14", "fi-cas-business"));
            } else {
                for (int i = 0; i < entry.size(); i++) {
                    // The channel is a bill-level value but is tested on every row; bills on other
                    // channels get no row checks.
                    if (PaymentChannelEnum.BEI.getValue().equals(info.getString("paymentchannel"))) {
                        // Taken only when the bill is cross-border and its trade type number is
                        // BOCHK05; every other bank-enterprise-channel bill goes to the else
                        // branch.
                        if (isCrossPay && (!isCrossPay || crossTranType.getString("number").equals("BOCHK05"))) {
                            if (crossTranType.getString("number").equals("BOCHK05")) {
                                // The row's payment term decides which receiving detail is
                                // required; a term matching none of the values checked here
                                // requires none of them.
                                String term = entry.get(i).getString("paymentterm");
                                if (ProceedsTypeEnum.ZERO.getValue().equals(term)) {
                                    // Cash settlement exempts the row from the payee account and
                                    // payee bank name checks.
                                    if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                                            && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        this.addErrorMessage(dataEntity,
                                                String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。",
                                                        "AgentPaySubmitImpl_5", "fi-cas-business"), i + 1));
                                    }
                                    if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                                            && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                        this.addErrorMessage(dataEntity, String
                                                .format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。",
                                                        "AgentPaySubmitImpl_6", "fi-cas-business"), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.ONE.getValue().equals(term)
                                        && CasHelper.isEmpty(entry.get(i).getString("paymentfps"))) {
                                    this.addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("分录第%s行：收款人FPS账号不能为空。",
                                                    "AgentPaySubmitImpl_9", "fi-cas-business"), i + 1));
                                } else if (ProceedsTypeEnum.TWO.getValue().equals(term)) {
                                    // The mobile number is checked first, and the area code is
                                    // only checked when a mobile number is present, so a row gets
                                    // at most one of these two messages.
                                    if (CasHelper.isEmpty(entry.get(i).getString("mobile"))) {
                                        this.addErrorMessage(dataEntity,
                                                String.format(ResManager.loadKDString("分录第%s行：收款人电话不能为空。",
                                                        "AgentPaySubmitImpl_11", "fi-cas-business"), i + 1));
                                    } else if (CasHelper.isEmpty(entry.get(i).getString("paymentareacode"))) {
                                        this.addErrorMessage(dataEntity,
                                                String.format(ResManager.loadKDString("分录第%s行：收款人地区码不能为空。",
                                                        "AgentPaySubmitImpl_10", "fi-cas-business"), i + 1));
                                    }
                                } else if (ProceedsTypeEnum.three.getValue().equals(term)
                                        && CasHelper.isEmpty(entry.get(i).getString("recemail"))) {
                                    this.addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("分录第%s行：收款方邮箱不能为空。",
                                                    "AgentPaySubmitImpl_12", "fi-cas-business"), i + 1));
                                }
                                // The notification email check applies whatever the payment term
                                // is.
                                if (entry.get(i).getBoolean("inforpayment")
                                        && CasHelper.isEmpty(entry.get(i).getString("informrecemail"))) {
                                    this.addErrorMessage(dataEntity,
                                            String.format(
                                                    ResManager.loadKDString(
                                                            "分录第%s行：请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。",
                                                            "AgentPaySubmitImpl_13", "fi-cas-business"),
                                                    i + 1));
                                }
                            }
                        } else {
                            // Domestic bills, and cross-border bills with other trade types, need
                            // a payee account and a payee bank name on every row unless settlement
                            // is cash.
                            if (StringUtils.isBlank(entry.get(i).getString("payeeacctbank"))
                                    && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("分录第%s行：银企互联收款账号不能为空。", "AgentPaySubmitImpl_5", "fi-cas-business"), i + 1));
                            }
                            if (StringUtils.isBlank(entry.get(i).getString("payeebankname"))
                                    && !BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                                this.addErrorMessage(dataEntity, String
                                        .format(ResManager.loadKDString("分录第%s行，银企互联收款银行不能为空。", "AgentPaySubmitImpl_6", "fi-cas-business"), i + 1));
                            }
                        }
                    }
                }
            }
        }
    }
}
