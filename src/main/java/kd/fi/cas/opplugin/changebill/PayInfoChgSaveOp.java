/*
 * Fills in the changed receiving bank account on the entries of payment-info change bills when
 * they are saved. The operation declares the fields it needs and registers three validators. When
 * the transaction begins, it sets the source bill type and runs batchFillPayeeAccBank on the same
 * entities. That method only touches bills whose change type is recchg. It resolves a using
 * organization per entry, batch-loads bank accounts by the entered number, keeps the first account
 * whose currency and authorized organizations fit, and otherwise clears the account fields.
 */
package kd.fi.cas.opplugin.changebill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.SBillTypeHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.changebill.PayApplyChgSaveValidator;
import kd.fi.cas.validator.changebill.PayInfoChgSaveOpValidator;
import kd.fi.cas.validator.changebill.PayInfoChgSaveValidator;

/**
 * 做修改操作时针对新的收款银行信息赋值
 */
public class PayInfoChgSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Lists every bill and entry field this plugin and its validators read or write, so they are
     * present on the entities handed to the later events; a new field read below must be added
     * here too.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("afterpayeracctbank");
        fieldKeys.add("aftersettletype");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("chgtype");
        fieldKeys.add("sourcetype");
        fieldKeys.add("entrys");
        fieldKeys.add("entrys.afterbizdate");//生效日期
        fieldKeys.add("entrys.payeracctcash");//现金账户
        fieldKeys.add("entrys.afterpayeracctcash");//变更后的现金账户
        fieldKeys.add("entrys.afterrecername");//变更后的收款人名称

        fieldKeys.add("entrys.changerecacctbank");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sbilltype");
        fieldKeys.add("entrys.afterpaychannel");//支付通道
        fieldKeys.add("entrys.paychannel");//原支付通道
        fieldKeys.add("entrys.afterpayerbank");//变更后的付款银行
        fieldKeys.add("entrys.payerbank");//原付款银行
        fieldKeys.add("entrys.settletype");//结算方式
        fieldKeys.add("org");
        fieldKeys.add("sourcecurrency");//源币别
        fieldKeys.add("entrys.payeetype");//收款类型
        fieldKeys.add("entrys.recerid");
        fieldKeys.add("entrys.id");
        fieldKeys.add("entrys.chgpayeeaccbank");//变更后的收款账户
        fieldKeys.add("entrys.afterrecerbank");//变更后收款银行
        fieldKeys.add("entrys.chgaccountname");//变更后的收款账户名称
        fieldKeys.add("entrys.afterusage");//变更后的用途
        fieldKeys.add("entrys.afterinstitutioncode");//变更后的对方机构代码
        fieldKeys.add("entrys.afterinstitutionname");//变更后的对方机构名称
        fieldKeys.add("entrys.aftersettletnumber");
        fieldKeys.add("entrys.iscombinerecord");
        fieldKeys.add("entrys.isaftercombinerecord");
        fieldKeys.add("entrys.chgpayeeaccbankid");
        fieldKeys.add("entrys.afterrecprovince");//汇入省
        fieldKeys.add("entrys.afterrecerbankname");//汇入银行
        fieldKeys.add("entrys.afterreccity");//汇入市
        fieldKeys.add("entrys.afterrecbanknumber");//汇入行号
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayInfoChgSaveValidator());
        e.addValidator(new PayApplyChgSaveValidator());
        e.addValidator(new PayInfoChgSaveOpValidator());
    }

    /**
     * 生成操作事务开始事件，以此事件在生成操作事务前进行业务处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Both steps change the passed entities in place, before the operation transaction that
        // saves them begins.
        DynamicObject[] dataEntities = e.getDataEntities();
        SBillTypeHelper.setSBillTypeForSave(dataEntities);
        batchFillPayeeAccBank(dataEntities);
    }

    // 有效的收款对象类型集合，非有效类型不处理
    private static final Set<String> VALID_PAYEE_TYPES = new HashSet<String>() {{
        add(AsstActTypeEnum.COMPANY.getValue());
        add(AsstActTypeEnum.SUPPLIER.getValue());
        add(AsstActTypeEnum.CUSTOMER.getValue());
    }};

    /**
     * 批量为收款变更分录按变更后的收款账号反填银行账户信息
     * - 收款对象为公司时，以收款对象ID作为使用组织
     * - 收款对象为供应商或客户时，仅在单据组织的内部账户来源参数为1或3且收款对象关联内部公司时处理，以内部公司作为使用组织
     * - 银行账号需状态正常或冻结、包含源币别且授权组织包含使用组织，否则清空变更后的收款账户
     * @param dataEntities 单据数据实体数组
     */
    private void batchFillPayeeAccBank(DynamicObject[] dataEntities) {
        //存储银行信息修改单中需要获取收款对象银行信息的收款对象 处理银行信息
        List<DynamicObject> companyTypeEntries = new ArrayList<>();
        // Entries are split because they find their using organization differently: company
        // entries use the payee id directly, while supplier and customer entries need a parameter
        // check and an internal-company lookup.
        List<DynamicObject> supplierCustomerEntries = new ArrayList<>();

        Map<String, Set<Long>> payeeTypeToPayeeIdSet = new HashMap<>(16);
        // 存储分录对应的内部公司组织
        Map<Long, Long> entryIdToInternalOrgIdMap = new HashMap<>(16);
        // 存储分录ID到单据ID的映射，优化内循环查找
        Map<Long, Long> entryIdToBillIdMap = new HashMap<>(16);

        // Keyed by bill id; together with entryIdToBillIdMap it lets any collected entry reach its
        // own bill, for the organization and source currency, without walking the bills again.
        Map<Long, DynamicObject> billIdMap = new HashMap<>(16);
        // 提前收集并过滤所有需要处理的分录，优化循环，维护单据ID映射
        for (DynamicObject chgBill : dataEntities) {
            // Only bills whose chgtype is recchg are indexed, so entries of any other change type
            // are never touched by this method.
            if (!"recchg".equals(chgBill.getString("chgtype"))) {
                continue;
            }
            long billId = chgBill.getLong("id");
            billIdMap.put(billId, chgBill);
            DynamicObjectCollection entryList = chgBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entryRow : entryList) {
                String changeRecAcctBank = entryRow.getString("changerecacctbank");
                // An entry with no new account number is skipped and keeps its current account
                // fields.
                if (EmptyUtil.isEmpty(changeRecAcctBank)) {
                    continue;
                }
                String payeeType = entryRow.getString("payeetype");
                long payeeId = entryRow.getLong("recerid");
                // For example, an entry whose payee type is outside VALID_PAYEE_TYPES is skipped
                // even when it has a new account number.
                if (EmptyUtil.isEmpty(payeeId) || !VALID_PAYEE_TYPES.contains(payeeType)) {
                    continue;
                }
                // 记录分录ID到单据ID的映射
                entryIdToBillIdMap.put(entryRow.getLong("id"), billId);
                // 收集所有有效的收款对象ID
                payeeTypeToPayeeIdSet.computeIfAbsent(payeeType, k -> new HashSet<>()).add(payeeId);

                if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                    companyTypeEntries.add(entryRow);
                } else {
                    supplierCustomerEntries.add(entryRow);
                }
            }
        }

        // 快速返回条件：没有需要处理的分录
        if (companyTypeEntries.isEmpty() && supplierCustomerEntries.isEmpty()) {
            return;
        }

        List<DynamicObject> filteredSupplierCustomerEntries = new ArrayList<>();
        // Supplier and customer entries pass two filters: the bill organization's
        // internalaccsource parameter, then whether the payee links to an internal company.
        // Entries failing either filter are dropped and left unchanged.
        if (!supplierCustomerEntries.isEmpty()) {
            // 筛选适用参数的单据
            //获取所有单据源组织列表
            List<Long> orgIds = supplierCustomerEntries.stream()
                .map(entry -> billIdMap.get(entryIdToBillIdMap.get(entry.getLong("id"))))
                .filter(EmptyUtil::isNoEmpty)
                .map(bill -> bill.getDynamicObject("org"))
                .filter(EmptyUtil::isNoEmpty)
                .map(org -> org.getLong("id"))
                .distinct()
                .collect(Collectors.toList());
            // Starts empty, so when no organization id was found the lookups below return null and
            // fall back to the default value.
            Map<String, Object> internalAccSourceMap = Collections.emptyMap();
            if (!orgIds.isEmpty()) {
                internalAccSourceMap = SystemParameterHelper.getSystemParamsByOrgIds(
                    "0efa1992000000ac", orgIds, "internalaccsource");
            }
            //检查参数设置，筛选出参数在范围内的分录
            List<DynamicObject> paramFilteredEntries = new ArrayList<>();
            for (DynamicObject entryRow : supplierCustomerEntries) {
                DynamicObject chgBill = billIdMap.get(entryIdToBillIdMap.get(entryRow.getLong("id")));
                DynamicObject org = EmptyUtil.isNoEmpty(chgBill) ? chgBill.getDynamicObject("org") : null;
                if (EmptyUtil.isEmpty(org)) {
                    continue;
                }
                long orgId = org.getLong("id");
                if (EmptyUtil.isEmpty(orgId)) {
                    continue;
                }
                Object paramValue = internalAccSourceMap.get(String.valueOf(orgId));
                // A missing parameter counts as "2". For example, if org 100 has "3" its entries
                // are kept, while org 200 with no value becomes "2" and is skipped, as is any
                // value other than "1" or "3".
                String internalAccSource = paramValue != null ? paramValue.toString() : "2";
                if (!("1".equals(internalAccSource) || "3".equals(internalAccSource))) {
                    continue;
                }
                paramFilteredEntries.add(entryRow);
            }
            if (!paramFilteredEntries.isEmpty()) {
                //按收款对象类型分批加载数据
                Map<String, Set<Long>> scPayeeTypeToIdSet = new HashMap<>(4);
                // Ids are regrouped by payee type from the surviving entries only, so each type is
                // loaded once with just the ids still needed.
                for (DynamicObject entryRow : paramFilteredEntries) {
                    String payeeType = entryRow.getString("payeetype");
                    long payeeId = entryRow.getLong("recerid");
                    scPayeeTypeToIdSet.computeIfAbsent(payeeType, k -> new HashSet<>()).add(payeeId);
                }
                Map<String, Map<Object, DynamicObject>> payeeTypeToPayeeDataMap = new HashMap<>(4);
                for (Map.Entry<String, Set<Long>> typeEntry : scPayeeTypeToIdSet.entrySet()) {
                    // The payee type string is passed as the entity to load, reading only id and
                    // internal_company; a type that returns no rows is left out, so its entries
                    // are skipped below.
                    Map<Object, DynamicObject> payeeDataMap = BusinessDataServiceHelper.loadFromCache(
                        typeEntry.getKey(),
                        "id,internal_company",
                        new QFilter[]{new QFilter("id", "in", typeEntry.getValue())}
                    );
                    if (EmptyUtil.isNoEmpty(payeeDataMap)) {
                        payeeTypeToPayeeDataMap.put(typeEntry.getKey(), payeeDataMap);
                    }
                }
                //保留关联内部公司的分录，并记录内部公司组织
                for (DynamicObject entryRow : paramFilteredEntries) {
                    String payeeType = entryRow.getString("payeetype");
                    long payeeId = entryRow.getLong("recerid");
                    Map<Object, DynamicObject> payeeDataMap = payeeTypeToPayeeDataMap.get(payeeType);
                    if (EmptyUtil.isEmpty(payeeDataMap)) {
                        continue;
                    }
                    // The loaded map is keyed by primary key, so the boxed recerid finds the payee
                    // record.
                    DynamicObject payeeData = payeeDataMap.get(payeeId);
                    if (EmptyUtil.isEmpty(payeeData)) {
                        continue;
                    }
                    DynamicObject internalCompany = payeeData.getDynamicObject("internal_company");
                    // Only payees with a non-empty internal company survive; that company's id is
                    // stored by entry id and later becomes the entry's using organization.
                    if (EmptyUtil.isNoEmpty(internalCompany) && EmptyUtil.isNoEmpty(internalCompany.getLong("id"))) {
                        filteredSupplierCustomerEntries.add(entryRow);
                        entryIdToInternalOrgIdMap.put(entryRow.getLong("id"), internalCompany.getLong("id"));
                    }
                }
            }
        }
        //合并所有需要处理的分录
        List<DynamicObject> allNeedFillEntries = new ArrayList<>(companyTypeEntries.size() +
            filteredSupplierCustomerEntries.size());
        allNeedFillEntries.addAll(companyTypeEntries);
        allNeedFillEntries.addAll(filteredSupplierCustomerEntries);
        // If no company entries exist and every supplier or customer entry was filtered out, no
        // bank data is loaded.
        if (allNeedFillEntries.isEmpty()) {
            return;
        }
        // 批量查询银行账号
        Set<String> allRecAcctBankNums = allNeedFillEntries.stream()
                .map(entryRow -> entryRow.getString("changerecacctbank"))
                .collect(Collectors.toSet());
        // One query covers all entries: accounts whose number is among the entered numbers and
        // whose status is normal or freeze; accounts in any other status are never matched.
        Map<Object, DynamicObject> bankAccountMap = BusinessDataServiceHelper.loadFromCache(
                "bd_accountbanks",
                "id,bankaccountnumber,bank.bebank,acctname,currency,issetbankinterface,openorg",
                new QFilter[]{
                        new QFilter("bankaccountnumber", "in", allRecAcctBankNums),
                        new QFilter("acctstatus", "in", new String[]{"normal","freeze"})
                });
        // When no account qualifies at all, every collected entry has its changed account and
        // account id cleared.
        if (EmptyUtil.isEmpty(bankAccountMap)) {
            for (DynamicObject entryRow : allNeedFillEntries) {
                entryRow.set("chgpayeeaccbank", null);
                entryRow.set("chgpayeeaccbankid",null);
            }
            return;
        }
        // Bank records referenced through bank.bebank are gathered so all of them load in one
        // query; if none is referenced, an empty map is used and the bank fields below become
        // null.
        Set<Long> beBankIdSet = bankAccountMap.values().stream()
                .filter(acc -> EmptyUtil.isNoEmpty(acc.getDynamicObject("bank.bebank")))
                .map(acc -> acc.getDynamicObject("bank.bebank"))
                .map(beBank -> beBank.getLong("id"))
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> beBankMap = EmptyUtil.isNoEmpty(beBankIdSet) ?
                BusinessDataServiceHelper.loadFromCache("bd_bebank",
                        "id,name,provincetxt,citytxt,union_number",
                        new QFilter[]{new QFilter("id", "in", beBankIdSet)}) : Collections.emptyMap();
        // One account number can belong to several account records, so accounts are grouped by
        // number and each entry tries every candidate.
        Map<String, List<DynamicObject>> bankNumToAccountListMap = bankAccountMap.values().stream()
                .collect(Collectors.groupingBy(acct -> acct.getString("bankaccountnumber")));
        // The keys are turned into Long ids through their string form, matching the Long keys of
        // the authority map returned by AccountBankHelper.
        Set<Long> allBankAccountIds = bankAccountMap.keySet().stream()
                .map(id -> Long.parseLong(id.toString()))
                .collect(Collectors.toSet());
        Map<Long, Set<Long>> accountIdToAuthorityOrgMap = AccountBankHelper.
                getUserAuthorityOrgsByAccIds(allBankAccountIds);
        // The label lets a successful match jump straight to the next entry, skipping the clearing
        // at the end of the loop body.
        entryLoop:
        for (DynamicObject entryRow : allNeedFillEntries) {
            String recAcctBankNum = entryRow.getString("changerecacctbank");
            List<DynamicObject> matchedBankAccounts = bankNumToAccountListMap.get(recAcctBankNum);
            // No loaded account carries this number, because it is missing or in another status,
            // so the fields are cleared.
            if (EmptyUtil.isEmpty(matchedBankAccounts)) {
                entryRow.set("chgpayeeaccbank", null);
                entryRow.set("chgpayeeaccbankid",null);
                continue;
            }
            // 确定组织ID
            String payeeType = entryRow.getString("payeetype");
            long useOrgId;
            // The using organization decides which account is allowed. Company payees use their
            // own id; supplier and customer entries use the internal company stored earlier, and
            // any entry without one is skipped unchanged.
            if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                useOrgId = entryRow.getLong("recerid");
            } else {
                Long internalOrgId = entryIdToInternalOrgIdMap.get(entryRow.getLong("id"));
                if (EmptyUtil.isEmpty(internalOrgId)) {
                    continue;
                }
                useOrgId = internalOrgId;
            }
            //获取对应的源币别对象
            DynamicObject chgBill = billIdMap.get(entryIdToBillIdMap.get(entryRow.getLong("id")));
            DynamicObject sourceCurrency = EmptyUtil.isNoEmpty(chgBill) ?
                    chgBill.getDynamicObject("sourcecurrency") : null;
            // Without a source currency, currencyId stays null and the currency check below is
            // skipped, so any currency is accepted.
            Object currencyId = sourceCurrency != null ? sourceCurrency.getPkValue() : null;
            // 检查范围匹配
            for (DynamicObject bankAccount : matchedBankAccounts) {
                // For example, with source currency 1, an account whose currencies are 1 and 7
                // passes, while one holding only 7 is skipped.
                if (EmptyUtil.isNoEmpty(currencyId) && !matchAccountCurrency(bankAccount, currencyId)) {
                    continue;
                }
                long bankAccountId = bankAccount.getLong("id");
                // An account passes only if its authorized organizations include the using
                // organization; a missing map, or no set for that account, rejects it.
                Set<Long> authorityOrgIds = EmptyUtil.isNoEmpty(accountIdToAuthorityOrgMap) ?
                        accountIdToAuthorityOrgMap.get(bankAccountId) : null;
                if (authorityOrgIds != null && authorityOrgIds.contains(useOrgId)) {
                    // 找到合法的银行账号
                    entryRow.set("chgpayeeaccbank", bankAccount);
                    entryRow.set("chgpayeeaccbankid", bankAccount.getPkValue());
                    // The account name is filled only when blank, so a typed name is kept.
                    // Accounts with the bank interface flag supply acctname; others supply the
                    // opening organization's name, or null when there is none.
                    if (EmptyUtil.isEmpty(entryRow.get("chgaccountname"))){
                        if (bankAccount.getBoolean("issetbankinterface")){
                            entryRow.set("chgaccountname",bankAccount.getString("acctname"));
                        }else {
                            entryRow.set("chgaccountname",EmptyUtil.isEmpty(bankAccount.get("openorg"))
                                    ? null : bankAccount.getDynamicObject("openorg").get("name"));
                        }
                    }
                    // 获取对应的BeBank信息
                    //设置 afterrecerbank(收款银行)
                    DynamicObject beBank = bankAccount.getDynamicObject("bank.bebank") != null ?
                            beBankMap.get(bankAccount.getDynamicObject("bank.bebank").getLong("id")) : null;
                    // Each bank field is filled only when blank. afterrecerbank is set together
                    // with afterrecerbankname, so the bank is replaced only when the bank name is
                    // blank.
                    if (EmptyUtil.isEmpty(entryRow.get("afterrecerbankname"))){
                        entryRow.set("afterrecerbank", beBank);
                        entryRow.set("afterrecerbankname", beBank != null ? beBank.getString("name") : null);
                    }
                    if (EmptyUtil.isEmpty(entryRow.get("afterrecprovince"))){
                        entryRow.set("afterrecprovince", beBank != null ? beBank.getString("provincetxt") : null);
                    }
                    if (EmptyUtil.isEmpty(entryRow.get("afterreccity"))){
                        entryRow.set("afterreccity", beBank != null ? beBank.getString("citytxt") : null);
                    }
                    if (EmptyUtil.isEmpty(entryRow.get("afterrecbanknumber"))){
                        entryRow.set("afterrecbanknumber", beBank != null ? beBank.getString("union_number") : null);
                    }
                    // The first account passing both checks wins; later candidates with the same
                    // number are never examined.
                    continue entryLoop;
                }
            }
            // Reached only when no candidate passed the currency and organization checks, so the
            // account fields are cleared rather than keeping a value that failed them.
            entryRow.set("chgpayeeaccbank", null);
            entryRow.set("chgpayeeaccbankid",null);
        }
    }

    /**
     * 检查银行账号币别是否匹配
     *
     * @param account 银行账号对象
     * @param currencyId 源币别ID
     * @return 是否匹配
     */
    private boolean matchAccountCurrency(DynamicObject account, Object currencyId) {
        // Reads the account's currency entries; each entry's fbasedataid holds one currency.
        DynamicObjectCollection currencyEntries = account.getDynamicObjectCollection("currency");
        // An account with no currencies never matches, so it is always rejected whenever the bill
        // has a source currency.
        if (EmptyUtil.isEmpty(currencyEntries)) {
            return false;
        }
        for (DynamicObject currency : currencyEntries) {
            DynamicObject fBaseDataId = currency.getDynamicObject("fbasedataid");
            // Matching is by primary key equality, so currencyId must be of the same type as the
            // currency key values.
            if (EmptyUtil.isNoEmpty(fBaseDataId) && currencyId.equals(fBaseDataId.getPkValue())) {
                return true;
            }
        }
        return false;
    }
}
