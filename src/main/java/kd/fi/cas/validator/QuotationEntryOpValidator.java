/*
 * Validates payment-application records before an operation: it fills blank quotation values with
 * "0", then checks each application detail row's payee and payee account. Before the per-record
 * loop it batch-loads what the checks need: bank accounts matching the typed account numbers and
 * the organisations allowed to use them, a per-pay-organisation system parameter, and customer and
 * supplier data. For each record it runs three checks in order. These are account matching,
 * required payee fields, and selecting the account from the list. Only the first check that fails
 * reports an error for that record.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 
 * <pre>
 * Description 付款申请单报价明细操作校验器
 * </pre>
 */
public class QuotationEntryOpValidator extends AbstractValidator {

    /**
     * Record-level checks stop at the first failing group through continue, so a record never gets
     * more than one of the three error kinds in a run.
     */
    @Override
    public void validate() {
        // Imported data skips the required-field check and the select-account check, but not the
        // account-matching check.
        Map<String, String> variables = this.getOption().getVariables();
        boolean isImport = variables.containsKey("importtag_of_datasource")
                && "true".equals(variables.get("importtag_of_datasource"));
        // Both maps stay null when no row passes the payee-name filter or when no typed account
        // number matches a bank account.
        Map<Long, Set<Long>> userAuthorityOrg = null;
        Map<String, DynamicObject> accountNumAndDyMap = null;
        // 取出明细分录收款账户从而校验多归属
        Set<String> payeeAccountNumSet = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
                .filter(info -> EmptyUtil.isNoEmpty(info.getDynamicObjectCollection("cas_payapplyentry")))
                .flatMap(info -> info.getDynamicObjectCollection("cas_payapplyentry").stream()
                        .filter(PayApplyHelper.ENTRY_FILL_PAYEE_NAME_FILTER)// 校验是否需要自动填入收款人名称
                        .map(e -> e.getString("e_payeeaccbanknum")))
                .collect(Collectors.toSet());

        // The bank-account query runs once for all records, keyed by the account numbers collected
        // from filtered rows.
        if (EmptyUtil.isNoEmpty(payeeAccountNumSet)) {
            // 获取账号与账号多归属的组织Map
            Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_accountbanks", "id,bankaccountnumber,company",
                    new QFilter[]{new QFilter("bankaccountnumber", "in", payeeAccountNumSet)});
            if (EmptyUtil.isNoEmpty(accountMap) && accountMap.size() > 0) {
                // 以Account的NUMBER为KEY。
                accountNumAndDyMap = accountMap.entrySet().stream().filter(entry -> EmptyUtil.isNoEmpty(entry.getValue()))
                        .collect(Collectors.toMap(
                                entry -> accountMap.get(entry.getKey())
                                        .getString("bankaccountnumber"),
                                Map.Entry::getValue));
                // 获取账户对应的组织
                userAuthorityOrg = AccountBankHelper.getUserAuthorityOrgsByAccIds(accountMap.keySet()
                        .stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet()));
            }
        }

        // 根据付款组织查询参数设置，获取选取内部户方式
        Map<String, Object> internalAccountSourceParamMap = SystemParameterHelper.getSystemParamsByOrgIds(
                "0efa1992000000ac",
                Arrays.stream(this.dataEntities).map(d -> d.getDataEntity().getDynamicObject("payorg"))
                        .filter(EmptyUtil::isNoEmpty).map(payOrg -> payOrg.getLong("id"))
                        .collect(Collectors.toList()),
                "internalaccsource");

        // 批量查询客户/供应商信息用于校验
        Map<Object, DynamicObject> customerMap = getSupOrCustomerData(AsstActTypeEnum.CUSTOMER.getValue());
        // Either map is null when no row of the matching payee type has a payee, and getInnerOrg
        // handles that null.
        Map<Object, DynamicObject> supplierMap = getSupOrCustomerData(AsstActTypeEnum.SUPPLIER.getValue());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 报价为空时默认填0
            DynamicObjectCollection infos = info.getDynamicObjectCollection("cas_payinfo");
            // The default is written into the record before any check runs, so it is kept even if
            // the record later fails.
            infos.forEach(dynamicObject -> {
                String quotation = dynamicObject.getString("entry_quotation");
                if (StringUtils.isEmpty(quotation)) {
                    dynamicObject.set("entry_quotation", "0");
                }
            });
            DynamicObject payOrg = info.getDynamicObject("payorg");
            // Missing pay organisation or missing parameter entry both give "2"; only "1" turns on
            // the internal-account check in fillByPayeeType.
            String valueSource = Optional.ofNullable(payOrg)
                    .map(o -> (String) internalAccountSourceParamMap.get(payOrg.getLong("id") + ""))
                    .orElse("2");

            DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
            DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
            // Payment identify type "0" counts as positive payment here, matching
            // needCheckSelectAccount.
            Boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify)
                    && "0".equals(paymentIdentify.getString("type"));
            // Both lists hold 1-based row numbers as strings, joined with commas into the
            // messages.
            List<String> checkBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            List<String> checkErrorRows = new ArrayList<>(payApplyEntry.size());
            // The first pass fills checkBankNumErrorRows through fillByPayeeType and collects rows
            // whose required payee fields are missing.
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); ++rowIndex) {
                // 根据收款人类型填充/校验收款人信息
                fillByPayeeType(checkBankNumErrorRows, info, rowIndex, valueSource, customerMap, supplierMap);

                DynamicObject applyEntry = payApplyEntry.get(rowIndex);
                DynamicObject settlementType = applyEntry.getDynamicObject("e_settlementtype");
                String setType = Optional.ofNullable(settlementType)
                        .map(s -> s.getString("settlementtype"))
                        .orElse("");

                // A row is flagged when the payee name is empty, or when the account number is
                // empty and the settlement type is not cash; a cash row only needs the name.
                if (EmptyUtil.isEmpty(applyEntry.get("e_payeename")) || (EmptyUtil.isEmpty(
                        applyEntry.get("e_payeeaccbanknum")) && !SettleMentTypeEnum.MONEY.getValue().equals(setType))) {
                    checkErrorRows.add(String.valueOf(rowIndex + 1));
                }
            }
            int errorCount = 0;
            int singleOrgFlag = 0;
            // The second pass only looks at rows that pass the payee-name filter, matching them
            // against the preloaded bank accounts by number.
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); ++rowIndex) {
                String ePayeeAccBankNum = (payApplyEntry.get(rowIndex)).getString("e_payeeaccbanknum");
                if (PayApplyHelper.ENTRY_FILL_PAYEE_NAME_FILTER.test(payApplyEntry.get(rowIndex))) {
                    // If accountNumAndDyMap is null, every filtered row falls to the "not matched"
                    // error below.
                    DynamicObject acc = EmptyUtil.isNoEmpty(accountNumAndDyMap) && accountNumAndDyMap
                            .containsKey(ePayeeAccBankNum) ? accountNumAndDyMap.get(ePayeeAccBankNum) : null;
                    if (acc != null) {
                        Set<Long> ids = EmptyUtil.isNoEmpty(userAuthorityOrg) && userAuthorityOrg
                                .containsKey(acc.getLong("id")) ? userAuthorityOrg.get(acc.getLong("id")) : null;
                        // An account usable by two or more organisations cannot decide a unique
                        // payee, so it is an error. An account usable by one organisation, or not
                        // listed in userAuthorityOrg, sets singleOrgFlag.
                        if (ids != null && ids.size() > 1) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "第%s行：所选账户分配给多家组织使用，无法找到唯一资金组织赋值到收款人。请先选择收款人后再填写收款账号。",
                                    "PayApplyEdit_21", "fi-cas-formplugin"), rowIndex + 1));
                            errorCount++;
                        } else {
                            // One such row is enough to suppress the required-field error for the
                            // whole record. For example, row 1 matches a single-org account and
                            // row 3 lacks a payee name, so no error is raised for row 3.
                            singleOrgFlag = 1;
                        }
                    } else {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "第%s行：收款账号未匹配到银行账户基础资料，请通过选择方式填写或者修改手工填写的收款账号。",
                                "PayApplyEdit_22", "fi-cas-formplugin"), rowIndex + 1));
                        errorCount++;
                    }
                }
            }
            // Account-matching errors take priority; the later checks are skipped for this record.
            if (errorCount > 0) {
                continue;
            }
            // A save operation skips both remaining checks, as fillByPayeeType also does.
            boolean isSaveOp = "save".equals(this.getOperateKey());
            // All conditions must hold: rows were flagged, payment is positive, the data is not
            // imported, no row matched a single-org account, and the operation is not save.
            if (!checkErrorRows.isEmpty() && isPositivePay && !isImport && singleOrgFlag == 0 && !isSaveOp) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "当付款标识=主动付款时，申请明细第%s行“收款人”、“收款账号”不可为空。", "PayApplyEdit_17",
                        "fi-cas-formplugin"), String.join(",", checkErrorRows)));
                continue;
            }
            // Unlike the check above, this one does not depend on the payment identify or on
            // singleOrgFlag.
            if (!checkBankNumErrorRows.isEmpty() && !isImport && !isSaveOp) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "申请明细第%s行收款人类型为公司、供应商（内部业务单元不为空），客户（内部业务单元不为空）时，收款账号需要通过选择方式填写。",
                        "QuotationEntryOpValidator_1", "fi-cas-opplugin"), String.join(",", checkBankNumErrorRows)));
                continue;
            }
        }
    }

    /**
     * 根据收款人类型填充/校验收款人信息
     *
     * @param errorRows 收款账号需要通过选择方式填写的错误行
     * @param info 实体
     * @param rowIndex 行索引
     * @param valueSource 内部户来源
     * @param customerMap 客户缓存
     * @param supplierMap 供应商缓存
     */
    private void fillByPayeeType(List<String> errorRows,
                                 DynamicObject info,
                                 int rowIndex,
                                 String valueSource,
                                 Map<Object, DynamicObject> customerMap,
                                 Map<Object, DynamicObject> supplierMap) {
        // Only adds the row number to errorRows and changes no field on the entry.
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        DynamicObject entry = payApplyEntry.get(rowIndex);
        // Once an account record is set on the row, the row needs no select-account check.
        if (EmptyUtil.isNoEmpty(entry.get("e_payeeaccbank"))) {
            return;
        }
        boolean needCheckSelectAccount = needCheckSelectAccount(info, entry);
        boolean isSaveOp = "save".equals(this.getOperateKey());
        // For a company payee, any row that needs selection and has no account record is an error,
        // with no lookup.
        if (needCheckSelectAccount && isCompany(info, rowIndex)) {
            // 收款人类型为公司并需要选择账户，则收款账号必须通过选择方式填写
            if (!isSaveOp) {
                errorRows.add(String.valueOf(rowIndex + 1));
            }
        } else if ((isSupplier(info, rowIndex) || isCustomer(info, rowIndex)) && needCheckSelectAccount) {
            // 收款人类型为客户/供应商且需要选择账户时，根据内部户选取方式进行校验
            if ("1".equals(valueSource)) {
                DynamicObject ePayee = entry.getDynamicObject("e_payee");
                if (ePayee != null) {
                    DynamicObject internalOrg = getInnerOrg(ePayee, entry.getString("e_payeetype"),
                            customerMap, supplierMap);
                    // A payee with no internal company is never flagged here.
                    if (internalOrg != null && !isSaveOp) {
                        checkPayeeAccBank(errorRows, info, rowIndex, internalOrg);// 校验账号与内部单元是否一致
                    }
                }
            }
        }
    }

    /**
     * 是否需要通过选择方式填写收款账号：主动付款且结算方式非现金时，
     * 或被动付款且收款账号不为空时需要
     */
    private boolean needCheckSelectAccount(DynamicObject payApplyBill, DynamicObject payApplyEntry) {
        // The result is true in two cases: type "0" with a non-cash settlement type, or type "1"
        // with an account number filled in. For example, type "0" with cash gives false, and type
        // "1" with an empty account number gives false.
        DynamicObject paymentIdentify = payApplyBill.getDynamicObject("paymentidentify");
        boolean isPositivePay = false;
        boolean isPassivityPay = false;
        if (EmptyUtil.isNoEmpty(paymentIdentify)) {
            isPositivePay = "0".equals(paymentIdentify.getString("type"));
            isPassivityPay = "1".equals(paymentIdentify.getString("type"));
        }
        DynamicObject settlementType = payApplyEntry.getDynamicObject("e_settlementtype");
        String setType = Optional.ofNullable(settlementType)
                .map(s -> s.getString("settlementtype"))
                .orElse("");
        if (isPositivePay && !SettleMentTypeEnum.MONEY.getValue().equals(setType)) {
            return true;
        }
        if (isPassivityPay && EmptyUtil.isNotEmpty(payApplyEntry.getString("e_payeeaccbanknum"))) {
            return true;
        }
        return false;
    }

    /**
     * 校验收款账号是否属于收款人的内部业务单元
     */
    private void checkPayeeAccBank(List<String> errorRows, DynamicObject info, int rowIndex, DynamicObject internalOrg) {
        DynamicObjectCollection payApplyEntry;
        // Looks for a bank account with the row's number among those the internal organisation may
        // use.
        payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks",
                (Long) internalOrg.getPkValue());
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", "=",
                (payApplyEntry.get(rowIndex)).get("e_payeeaccbanknum"));
        boolean isExists = QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{useOrgFilter, bankNumberFilter});
        // When no match is found, the decision depends on the pay organisation. If it is internal,
        // the row is always flagged. Otherwise the row is flagged only when the internal
        // organisation has at least one usable bank account, so an organisation with none gives no
        // error.
        if (!isExists) {
            if (BaseDataHelper.isInternalOrg(info.getDynamicObject("payorg"))) {
                // 付款组织为内部组织，需要校验
                errorRows.add(String.valueOf(rowIndex + 1));
            } else {
                if (QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{useOrgFilter})) {
                    // 内部单元维护了银行账户，但是没有对应账号，需要校验
                    errorRows.add(String.valueOf(rowIndex + 1));
                }
            }
        }
    }

    /**
     * 判断收款人是供应商
     */
    private boolean isSupplier(DynamicObject info, int rowIndex) {
        // The three type checks share isAimType and differ only in the enum value they compare.
        return isAimType(AsstActTypeEnum.SUPPLIER, info, rowIndex);
    }

    private boolean isCustomer(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.CUSTOMER, info, rowIndex);
    }

    private boolean isCompany(DynamicObject info, int rowIndex) {
        return isAimType(AsstActTypeEnum.COMPANY, info, rowIndex);
    }

    /**
     * 判断收款人类型是否为期望的资金往来类型
     */
    private boolean isAimType(AsstActTypeEnum asstActType, DynamicObject info, int rowIndex) {
        // A null payee type never equals the enum value, so such a row matches none of the three
        // types.
        DynamicObjectCollection payApplyEntry = info.getDynamicObjectCollection("cas_payapplyentry");
        Object payeeType = payApplyEntry.get(rowIndex).get("e_payeetype");
        return asstActType.getValue().equals(payeeType);
    }

    /**
     * 批量查询供应商/客户信息
     *
     * @param type 收款人类型
     * @return Map<Object, DynamicObject>
     */
    private Map<Object, DynamicObject> getSupOrCustomerData(String type) {

        // The same type string is used twice: it filters rows by payee type and it names the
        // entity to load. Only the id and internal_company fields are loaded.
        Set<Object> payeeIdSet = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .flatMap(info -> info.getDynamicObjectCollection("cas_payapplyentry").stream()
                        .filter(e -> type.equals(e.getString("e_payeetype")))
                        .map(e -> e.getDynamicObject("e_payee"))).filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        // Returns null rather than an empty map when no payee of this type is found in any record.
        if (EmptyUtil.isNoEmpty(payeeIdSet)) {
            return BusinessDataServiceHelper.loadFromCache(type, "id,internal_company",
                    new QFilter[]{new QFilter("id", "in", payeeIdSet)});
        }
        return null;
    }


    /**
     * Looks up the payee by primary key in the map for its type. It returns the internal_company
     * reference, or null when the type is neither customer nor supplier, the map is null, or the
     * payee is missing.
     */
    private DynamicObject getInnerOrg(DynamicObject payee, String type,
            Map<Object, DynamicObject> customerMap, Map<Object, DynamicObject> supplierMap) {
        if (AsstActTypeEnum.CUSTOMER.getValue().equals(type)) {
            if (customerMap != null && customerMap.containsKey(payee.getPkValue())) {
                DynamicObject cus = customerMap.get(payee.getPkValue());
                return EmptyUtil.isNoEmpty(cus) ? cus.getDynamicObject("internal_company") : null;
            }
        } else if (AsstActTypeEnum.SUPPLIER.getValue().equals(type)) {
            if (supplierMap != null && supplierMap.containsKey(payee.getPkValue())) {
                DynamicObject sup = supplierMap.get(payee.getPkValue());
                return EmptyUtil.isNoEmpty(sup) ? sup.getDynamicObject("internal_company") : null;
            }
        }
        return null;
    }

}
