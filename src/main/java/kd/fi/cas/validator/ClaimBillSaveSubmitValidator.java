/*
 * Checks claim bills before save or submit and reports problems row by row. It first collects the
 * org and receiving org of every bill, so that one call loads the system parameters for all of
 * them. It also loads, once, the core bill settings and the combo items of the two core bill type
 * fields. Each bill then takes one of two paths: pay bills check their payment lines, and all
 * other bills check their receiving lines, the core bill type ranges and the agent receiving
 * parameter. Errors go through addMessage on the entity, while Info tips are appended to the list
 * given to the constructor.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillSaveSubmitValidator extends AbstractValidator {

    /**
     * Only the second constructor sets this list. addTips appends Info-level entries to it, so the
     * caller that owns the list can show them next to the operation result.
     */
    private List<OperateErrorInfo> errorInfo;


    public ClaimBillSaveSubmitValidator() {
    }

    public ClaimBillSaveSubmitValidator(List<OperateErrorInfo> errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public void validate() {
        // Gives the distinct ids of each bill's org. They are merged below with the receiving
        // orgs, so a single parameter query covers every org that the loop looks up.
        List<Long> orgIds = Arrays.stream(dataEntities)
                .map(s -> s.getDataEntity().getDynamicObject("org").getLong("id"))
                .distinct()
                .collect(Collectors.toList());
        // 收款组织
        List<Long> recOrgIds = Arrays.stream(dataEntities)
                .filter(s -> s.getDataEntity().getDynamicObject("recorg") != null)
                .map(s -> s.getDataEntity().getDynamicObject("recorg").getLong("id"))
                .distinct()
                .collect(Collectors.toList());
        // The set removes ids that appear both as an org and as a receiving org. Receiving orgs
        // are optional, so only non-null ones were collected above.
        Set<Long> unionOrgIds = new HashSet<>(orgIds);
        if (EmptyUtil.isNoEmpty(recOrgIds)) {
            unionOrgIds.addAll(recOrgIds);
        }
        // The result is keyed by the org id as a string, so the lookups below go through
        // String.valueOf.
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(unionOrgIds));
        Map<String, String> variables = getOption().getVariables();
        // When this variable equals "mobile", rows with an empty payment or receiving type are not
        // reported.
        String source = variables.get("source");
        // A settling row may not be matched with a counterparty of these two types unless the
        // matching select-all parameter is on for the bill's org.
        List<String> payerTypeEnums = Arrays.asList(ClaimPaymentTypeEnum.ORG.getValue(),
                ClaimPaymentTypeEnum.OTHER.getValue());
        // The numbers from these settings widen the allowed core bill type set for every row
        // checked below.
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_claimbill", true, false);
        // This set stays empty when no settings exist, and then only the combo values define the
        // allowed range.
        Set<String> coreSettleTypes = new HashSet<>(16);
        if (coreBillSettings.size() > 0) {
            coreSettleTypes.addAll(CoreBillSettingHelper.getNumberBySetting(coreBillSettings));
        }
        // The combo items of these two fields give the built-in core bill types allowed for
        // settling and for non-settling rows.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_claimbill");
        ComboProp settleProperty = (ComboProp) entityType.getProperty("settlecorebilltype");
        ComboProp unSettleProperty = (ComboProp) entityType.getProperty("unsettlecorebilltype");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String businessType = claimData.getString("businesstype");
            DynamicObject org = claimData.getDynamicObject("org");

            // The business type counts as pay if it equals either the enum's name or its value.
            if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                boolean multiPaymentType = claimData.getBoolean("multipaymenttype");
                String payeeType = claimData.getString("payeetype");
                // When the bill org's selectallpayeetype parameter is true, the payee type
                // restriction below is skipped.
                boolean selectAllPayeeType = (boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("selectallpayeetype");
                DynamicObjectCollection entries = claimData.getDynamicObjectCollection("payentity");
                // Rows are numbered from 1 for the messages.
                int i = 1;
                for (DynamicObject payEntry : entries) {
                    DynamicObject ePaymentType = payEntry.getDynamicObject("e_paymenttype");
                    // The condition is true unless source equals "mobile", so an empty payment
                    // type is reported everywhere except mobile.
                    if (EmptyUtil.isEmpty(ePaymentType) && (!EmptyUtil.isNoEmpty(source) || !"mobile".equals(source))) {
                        String msg = String.format(ResManager.loadKDString("分录第%s行：付款类型为空。", "ClaimBillSaveSubmitValidator_4", "fi-cas-opplugin", new Object[0]), i);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    // Only rows whose payment type takes part in settlement need the payee type
                    // and settle org checks.
                    if (ePaymentType != null && ePaymentType.getBoolean("ispartpayment")) {
                        // For example, with multi payment type on, the parameter off and the payee
                        // type equal to ORG's value, the row gets an error.
                        if (multiPaymentType && !selectAllPayeeType && payerTypeEnums.contains(payeeType)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：认领明细中存在参与结算的付款类型，匹配的收款人类型应该属于供应商、客户或职员，请检查修改。",
                                    "ClaimBillSaveSubmitValidator_2", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                        DynamicObject paySettleOrg = payEntry.getDynamicObject("e_paysettleorg");
                        if (EmptyUtil.isEmpty(paySettleOrg)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：参与结算的行，对应行结算组织字段必填。", "ClaimBillSaveSubmitValidator_1", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    // The counter advances for every row, so the row number in a message matches
                    // the row's position whether or not earlier rows failed.
                    ++i;
                }
            } else {
                boolean multiReceivingType = claimData.getBoolean("multireceivingtype");
                Map<String, String> settleTypesMap = null;
                Map<String, String> unSettleTypesMap = null;
                // The maps are built only for multiple receiving types, because the core bill type
                // checks run only in that case; otherwise both stay null.
                if (multiReceivingType) {
                    settleTypesMap = settleProperty.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue,
                            s -> s.getName().getLocaleValue()));
                    unSettleTypesMap = unSettleProperty.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue,
                            s -> s.getName().getLocaleValue()));
                }
                String payerType = claimData.getString("paymenttype");
                // When the bill org's selectallpayertype parameter is true, the payer type
                // restriction below is skipped.
                boolean selectAllPayerType = (boolean) orgParams.get(String.valueOf(org.getLong("id"))).get("selectallpayertype");
                DynamicObjectCollection entries = claimData.getDynamicObjectCollection("entryentity");
                // This stays false unless the bill has a receiving org, so the agent receiving
                // checks below need one to run.
                boolean cs118 = false;
                // 收款组织
                DynamicObject rec = claimData.getDynamicObject("recorg");
                Long recOrgId = null;
                // cs118 is read from the receiving org's parameters, not from the bill org's.
                if (EmptyUtil.isNoEmpty(rec) && EmptyUtil.isNoEmpty(rec.getLong("id"))) {
                    recOrgId = rec.getLong("id");
                    // 开启【代理收款关联生成结算组织虚拟收款单】参数
                    cs118 = (boolean) orgParams.get(String.valueOf(recOrgId)).get("cs118");
                }
                int i = 1;
                for (DynamicObject recEntry : entries) {
                    DynamicObject eReceivingType = recEntry.getDynamicObject("e_receivingtype");
                    if (EmptyUtil.isEmpty(eReceivingType) && (!EmptyUtil.isNoEmpty(source) || !"mobile".equals(source))) {
                        String msg = String.format(ResManager.loadKDString("分录第%s行：收款类型为空。",
                                "ClaimBillSaveSubmitValidator_5", "fi-cas-opplugin", new Object[0]), i);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    String eCoreBillType = recEntry.getString("e_corebilltype");
                    DynamicObject settleOrg = recEntry.getDynamicObject("e_settleorg");
                    if (eReceivingType != null && eReceivingType.getBoolean("ispartreceivable")) {
                        if (multiReceivingType) {
                            // The payer type rule applies only to the receiving and
                            // receiving-ticket business types, matched by value or name.
                            if (Arrays.asList(BusinessTypeEnum.REC.getValue(),
                                    BusinessTypeEnum.RECTICKET.getValue(),
                                    BusinessTypeEnum.REC.getName(),
                                    BusinessTypeEnum.RECTICKET.getName()).contains(businessType)) {
                                if (!selectAllPayerType && payerTypeEnums.contains(payerType)) {
                                    String msg = String.format(ResManager.loadKDString("第%s行：认领明细中存在参与结算的收款类型，匹配的付款人类型应该属于供应商、客户或职员，请检查修改。",
                                            "ClaimBillSaveSubmitValidator_0", "fi-cas-opplugin", new Object[0]), i);
                                    addMessage(data, msg, ErrorLevel.Error);
                                }
                            }
                        }
                        // Every settling row must name a settle org, whether or not multiple
                        // receiving types are on.
                        if (EmptyUtil.isEmpty(settleOrg)) {
                            String msg = String.format(ResManager.loadKDString("第%s行：参与结算的行，对应行结算组织字段必填。", "ClaimBillSaveSubmitValidator_1", "fi-cas-opplugin", new Object[0]), i);
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                        if (multiReceivingType) {
                            // 参与结算时，校验参与结算的核心单据类型范围
                            showCoreBillTypeErrorMsg(data, coreBillSettings, coreSettleTypes, settleTypesMap, eCoreBillType, true, i);
                        }
                    } else if (multiReceivingType) {
                        // Rows that do not settle are checked against the non-settling core bill
                        // type range. This includes rows with no receiving type at all.
                        showCoreBillTypeErrorMsg(data, coreBillSettings, coreSettleTypes, unSettleTypesMap, eCoreBillType, false, i);
                    }
                    // This is false when either org is missing. For example, receiving org 100 and
                    // settle org 200 give true, while 100 and 100 give false.
                    boolean notSameOrg = EmptyUtil.isNoEmpty(settleOrg) && EmptyUtil.isNoEmpty(recOrgId) && !recOrgId.equals(settleOrg.getLong("id"));
                    // 开启【代理收款关联生成结算组织虚拟收款单】参数 结算组织和收款组织不同
                    if (cs118 && notSameOrg) {
                        // bizType stays "" when no receiving type is chosen, and then neither the
                        // tip nor the error below fires.
                        String bizType = "";
                        boolean isPartReceivable = false;
                        if (null != eReceivingType) {
                            bizType = eReceivingType.getString("biztype");
                            isPartReceivable = eReceivingType.getBoolean("ispartreceivable");
                        }
                        // 列表操作时,提示中显示单据编号
                        String isList = this.getOption().getVariableValue("islistviewop4mutex", "false");
                        // 收款类型已选且非代收款时给出提示
                        if (!RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(bizType) && !"".equals(bizType)) {
                            String tips = ResManager.loadKDString("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但第%s行中的收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。", "CAS-N-520305", "fi-cas-opplugin", new Object[]{i});
                            if ("true".equals(isList)) {
                                tips = ResManager.loadKDString("单据编号%s中的收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型非代收款，此时不会关联生成结算组织的虚拟收款单。", "CAS-N-562467", "fi-cas-opplugin", new Object[]{claimData.getString("billno")});
                            }
                            addTips(tips);
                        } else if (isPartReceivable) {
                            // 业务类型是代收款，且参与应收结算
                            String errorMsg = ResManager.loadKDString("收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型选择了参与应收结算的代收款，为防止产生重复可结算数据和重复应收流水，请将第%s行中的收款类型切换为不参与结算的代收款。", "CAS-N-076238", "fi-cas-opplugin", new Object[]{i});
                            if ("true".equals(isList)) {
                                errorMsg = ResManager.loadKDString("单据编号%s中的收款组织开启了“代理收款关联生成结算组织虚拟收款单”参数，但收款类型选择了参与应收结算的代收款，为防止产生重复可结算数据和重复应收流水，请将收款类型切换为不参与结算的代收款。", "CAS-N-413817", "fi-cas-opplugin", new Object[]{claimData.getString("billno")});
                            }
                            addErrorMessage(data, errorMsg);
                        }
                    }
                    ++i;
                }
            }
        }
    }

    private void addTips(String errorTips) {
        if (this.errorInfo == null) {
            return;
        }
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Info);
        errorInfo.setMessage(errorTips);
        this.errorInfo.add(errorInfo);
    }

    /**
     * Builds the allowed set from the core setting numbers together with the combo values of the
     * relevant field. A blank core bill type always passes. For example, with combo values {A, B}
     * and setting numbers {C}, a row of type D gets an error listing the allowed names. Callers
     * use this only when multiple receiving types are on, so typesMap has always been built.
     */
    private void showCoreBillTypeErrorMsg(ExtendedDataEntity data, List<DynamicObject> coreBillSettings, Set<String> coreSettleTypes,
                                          Map<String, String> typesMap, String eCoreBillType, boolean isSettle, int i) {
        Set<String> coreBillSet = new HashSet<>(32);
        coreBillSet.addAll(coreSettleTypes);
        coreBillSet.addAll(typesMap.keySet());
        if (!EmptyUtil.isBlank(eCoreBillType) && !coreBillSet.contains(eCoreBillType)) {
            // This is a fresh set, so when getCoreBillName adds setting names to it the combo map
            // stays unchanged.
            Set<String> coreNameSet = new HashSet<>(typesMap.values());
            String showName = getCoreBillName(coreNameSet, coreBillSettings, isSettle);
            String errorMsg;
            if (isSettle) {
                errorMsg = ResManager.loadKDString("第%1$s行：收款类型与核心单据不匹配。收款类型参与结算，核心单据类型可选范围：%2$s。",
                        "ClaimBillSaveSubmitValidator_3", "fi-cas-opplugin", new Object[0]);
            } else {
                errorMsg = ResManager.loadKDString("第%1$s行：收款类型与核心单据不匹配。收款类型不参与结算，核心单据类型可选范围：%2$s。",
                        "ClaimBillSaveSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
            }
            // %1$s is the row number and %2$s is the joined list of allowed names.
            addMessage(data, String.format(errorMsg,
                    i, showName), ErrorLevel.Error);
        }
    }

    /**
     * 获取单据类型名==合并枚举和核心单据设置数据
     */
    private String getCoreBillName(Set<String> coreNameSet, List<DynamicObject> coreBillSettings, boolean isSettle) {
        // Only settings whose "settle" or "unsettle" flag matches the row's mode add their names.
        String prop = isSettle ? "settle" : "unsettle";
        if (coreBillSettings.size() > 0) {
            Set<String> set = coreBillSettings.stream().filter(s -> s.getBoolean(prop))
                    .map(s -> s.getString("name")).collect(Collectors.toSet());
            coreNameSet.addAll(set);
        }
        if (coreNameSet.size() > 0) {
            // The names are joined with "、" in HashSet iteration order, so their order in the
            // message is not fixed.
            return String.join("、", coreNameSet);
        }
        // With no names the message shows an empty range.
        return "";
    }
}
