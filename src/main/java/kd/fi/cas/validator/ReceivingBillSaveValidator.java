/*
 * Checks receipt bills before they are saved and adds a message to each bill that breaks a rule,
 * so one bill can collect several messages. validate first does batch work: one query for the
 * stored rows of bills already in the database, and one period check for the whole batch. It then
 * takes each bill through amount, account, period, description-length and settlement checks,
 * loading the virtual bank account ids only once and only if a bill needs them. Each bill ends
 * with validMatchInfo. For new bills from the listed source types, that method gets payer match
 * data from operation variables, from a rule lookup or from the bill itself. exceptionProcess
 * turns a failure into a message and also marks the whole validation result unsuccessful.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.check.CheckPayOrRecPeriodByDate;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.ValidateReclateOperation;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @deprecated 收款单保存
 */
@SdkDeprecated
public class ReceivingBillSaveValidator extends AbstractValidator {

    /**
     * Source bill types whose new bills get the payer match check in validMatchInfo; bills from
     * any other source skip that check.
     */
    private static final List<String> SRCBILL_TYPES = Arrays.asList("bei_transdetail_cas",
            "bei_transdetail", "bei_intelrec");

    @SuppressWarnings("deprecation")
    @Override
    public void validate() {

        ReceivErrorCode receivErrorCode = new ReceivErrorCode();

        // Only bills loaded from the database with a nonzero id are collected, because new bills
        // have no stored row to compare against.
        Set<Object> recIds = Arrays.stream(this.dataEntities)
                .filter(e -> e.getDataEntity().getDataEntityState().getFromDatabase() && e.getDataEntity().getLong("id") != 0L)
                .map(entity -> entity.getDataEntity().getPkValue()).collect(Collectors.toSet());
        DynamicObjectCollection recVirtBills = null;
        // Stays an empty map when no bill is stored, so the lookup further down just finds nothing
        // and needs no null check.
        Map<Object, DynamicObject> recVirtBillMap = Collections.emptyMap();
        if (EmptyUtil.isNoEmpty(recIds)) {
            recVirtBills = QueryServiceHelper.query("cas_recbill",
                    "id,sourcebilltype,isvirtual,actrecamt", new QFilter[]{new QFilter("id", "in", recIds)});
            // Keyed by the Long id, so each bill's primary key can find its stored header row
            // further down.
            recVirtBillMap = recVirtBills.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity()));
        }

        // Filled at most once per validate call, and only when some bill reaches the virtual
        // settlement check, so the account query runs only when needed.
        Set<Object> virtAcctIdSet = null;

        // Period check results for the batch, keyed by bill id; a bill missing from this map is
        // treated as passing.
        Map<Long, Boolean> map = CheckPayOrRecPeriodByDate.checkByBusiness("rec", "C", this.dataEntities);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject receivingbill = dataEntity.getDataEntity();

            BigDecimal sumAmt = receivingbill.getBigDecimal("actrecamt");
            // The limit is 10 to the 13th and is inclusive: an amount of exactly 10000000000000 is
            // rejected, while 9999999999999.99 passes.
            if (BigDecimal.valueOf(Math.pow(10, 13)).compareTo(sumAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款金额超过最大值。", "ReceivingBillSaveValidator_15", "fi-cas-opplugin")));
            }

            Boolean check;

            // A false entry for this bill goes through exceptionProcess, which also fails the
            // overall result, and every later check for this bill is skipped by the continue.
            if (!map.isEmpty() && map.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                if (!(check = map.get(dataEntity.getDataEntity().getLong("id")))) {
                    exceptionProcess(dataEntity, new KDBizException(receivErrorCode.BIZDATE_BEFORE_CURRENTPERIOD()), ErrorLevel.Error);
                    continue;
                }
            }

            // 校验银行账号与现金账号不能同时存在
            if (receivingbill.getDynamicObject("accountcash") != null && receivingbill.getDynamicObject("accountbank") != null) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5", "fi-cas-opplugin")));
            }

            DynamicObjectCollection entrys = receivingbill.getDynamicObjectCollection("entry");
            BigDecimal amt = BigDecimal.ZERO;
            // 校验分录中实收金额值，收款金额=分录金额总和
            for (int i = 0; i < entrys.size(); i++) {
                BigDecimal actAmt = entrys.get(i).getBigDecimal("e_actamt");
                if (actAmt.compareTo(BigDecimal.ZERO) == 0) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录中的实收金额不能为0。", "ReceivingBillSaveValidator_5", "fi-cas-opplugin"), i + 1));
                }
                amt = amt.add(actAmt);
            }
            if (receivingbill.getBigDecimal("actrecamt").compareTo(amt) != 0) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("分录中实收金额总和与单据头收款金额不一致。", "ReceivingBillSaveValidator_6", "fi-cas-opplugin")));
            }

            // Only stored bills have a row here. For a stored virtual bill whose source type is
            // cas_recbill, the header amount must match the stored value.
            DynamicObject recVirtBill = recVirtBillMap.get(receivingbill.getPkValue());
            if (!EmptyUtil.isEmpty(recVirtBill)) {
                boolean isvirtual = recVirtBill.getBoolean("isvirtual");
                String sourcebilltype = recVirtBill.getString("sourcebilltype");
                if (isvirtual && !EmptyUtil.isEmpty(sourcebilltype) && ("cas_recbill").equals(sourcebilltype)) {
                    BigDecimal actRecAmtDB = recVirtBill.getBigDecimal("actrecamt");
                    BigDecimal actrecamtTemp = receivingbill.getBigDecimal("actrecamt");
                    if (actrecamtTemp != null && actrecamtTemp.compareTo(actRecAmtDB) != 0) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin"), actRecAmtDB));
                    }

                }
            }


            // The variable is removed as soon as it is found, so this amount check runs only for
            // the first bill in the batch that gets this far.
            if (getOption().containsVariable("save_issupplecontract")) {
                getOption().removeVariable("save_issupplecontract");

                BigDecimal actrecamtTemp = receivingbill.getBigDecimal("actrecamt");
                // The stored amount is loaded again for this one bill and shown rounded to two
                // places, so 100.005 shows as 100.01. If either amount is empty, the message is
                // added with no amount shown.
                DynamicObject recbillDO = BusinessDataServiceHelper.loadSingle(receivingbill.getPkValue(), "cas_recbill", "actrecamt");
                BigDecimal actRecAmt = recbillDO.getBigDecimal("actrecamt");
                String actRecAmtSting = "";
                if (!CasHelper.isEmpty(actRecAmt) && !CasHelper.isEmpty(actrecamtTemp)) {
                    actRecAmtSting = actRecAmt.setScale(2, RoundingMode.HALF_UP).toString();
                    if (actrecamtTemp.compareTo(actRecAmt) != 0) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin"), actRecAmtSting));
                    }
                } else {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin"), actRecAmtSting));
                }

            }
            // This variable is not removed, so every bill in the batch gets the reverse-operation
            // check on its linked receipt and payable bills.
            if (getOption().containsVariable("save_orgsdivide")) {
                // 校验关联目标单据的反向操作
                List<String> targetStrings = Arrays.asList("cas_recbill", "ap_finapbill");
                new ValidateReclateOperation(receivingbill).targetBillReverseOpValidate(targetStrings);
            }

            String comment = receivingbill.getString("txt_description");
            // The limit comes from the maximum length set on the text property, so this check
            // follows the entity metadata and not a fixed number. An empty description is never
            // checked.
            TextProp property = (TextProp) receivingbill.getDataEntityType().getProperties().get("txt_description");
            int maxLenth = property.getMaxLenth();
            if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：字段“摘要”输入长度不能超出限定范围0~%2$s。", "ReceivingBillSaveValidator_9", "fi-cas-opplugin"),
                        receivingbill.getString("billno"), maxLenth));
            }

            DynamicObject settletype = receivingbill.getDynamicObject("settletype");
            DynamicObject accountbank = receivingbill.getDynamicObject("accountbank");
            // Applies only to bills that have a bank account and a virtual settlement type and are
            // not red virtual bills. The chosen account must be one of the ids the virtual account
            // query returns.
            if (accountbank != null && BaseDataHelper.isSettleTypeVirtual(settletype) && !receivingbill.getBoolean("redvirtual")) {
                if (virtAcctIdSet == null) {
                    DynamicObjectCollection virtAcctIds = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
                    virtAcctIdSet = virtAcctIds.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
                }
                if (EmptyUtil.isEmpty(virtAcctIdSet) || !virtAcctIdSet.contains(accountbank.getPkValue())) {
                    this.addMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "ReceivingBillSaveValidator_12", "fi-cas-opplugin"));
                }
            }

            // Runs for every bill that passed the period check, even when earlier checks have
            // already added messages.
            this.validMatchInfo(dataEntity);
        }
    }

    /**
     * Only new bills whose source type is in SRCBILL_TYPES are checked. Match data comes from the
     * first variable present: returnDataByOpHand, then returnDataByOpHandMerge (both parsed from
     * JSON into a map). If neither is set, ruleByHand triggers a match-rule lookup; otherwise the
     * bill's own payer fields are used. If the payer is empty, or the payer is of an org,
     * supplier, customer or user type and does not exist, the text the helper returns becomes an
     * error message.
     */
    private void validMatchInfo(ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();
        String sourceBillType = info.getString("sourcebilltype");
        boolean isFromDb = info.getDataEntityState().getFromDatabase();
        String errInfo = "";
        if (!isFromDb && SRCBILL_TYPES.contains(sourceBillType)) {
            String returnDataStr = "";
            Map<String, Object> returnData = null;
            if (getOption().containsVariable("returnDataByOpHand")) {
                returnDataStr = String.valueOf(getOption().getVariables().get("returnDataByOpHand"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (getOption().containsVariable("returnDataByOpHandMerge")) {
                returnDataStr = String.valueOf(getOption().getVariables().get("returnDataByOpHandMerge"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (getOption().containsVariable("ruleByHand")) {
                returnData = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
            } else {
                returnData = getRuleMap(info);
            }

            if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                String payerType = String.valueOf(returnData.get("e_payertype"));
                Object payer = returnData.get("e_payer");
                Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnData, "org");
                if (EmptyUtil.isEmpty(payer)) {
                    errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payerType, "rec", false, returnOrgId);
                } else {
                    Set<String> set = Stream.of("bos_org", "bd_supplier", "bd_customer", "bos_user").collect(Collectors.toSet());
                    if (set.contains(payerType)) {
                        boolean exist = QueryServiceHelper.exists(payerType, payer);
                        if (!exist) {
                            errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payerType, "rec", false, returnOrgId);
                        }
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(errInfo)) {
            this.addErrorMessage(dataEntity, errInfo);
        }
    }

    /**
     * Fallback match data built from the bill's own payer type and payer id, under the same keys
     * the other sources use.
     */
    private Map<String, Object> getRuleMap(DynamicObject info) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("e_payertype", info.getString("payertype"));
        result.put("e_payer", info.getLong("payer"));
        return result;
    }

    /**
     * Adds the exception message at the given level and sets the whole validation result to
     * unsuccessful, not just this bill.
     */
    @Override
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        this.addMessage(dataEntity, e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }
}
