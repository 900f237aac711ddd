/*
 * Checks that a pay or receipt bill's organization may use the bill's bank account. Entity keys
 * map to their org and bank account field names, and validate collects the batch's account ids. It
 * loads each account's authorized org set through AccountBankHelper in one call and the accounts'
 * transfervieworg entries in one query. A bill is rejected when its org is missing from the
 * authorized set, or when that org is listed as a transfervieworg of the account. getErrorMsg
 * picks payment or receipt wording from the entity key.
 */
package kd.fi.cas.validator.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款组织是否在付款账号的可付款组织范围内
 * 收款组织是否在收款账号的可收款组织范围内
 * */
public class AccountUseOrgValidator extends AbstractValidator {

    /**
     * Each value must hold the org field, then the bank account field, separated by one comma,
     * because validate splits it and reads indexes 0 and 1.
     */
    private static final Map<String,String> ENTITY_PROPERTY_MAP = new HashMap<String,String>(){
        {
            // key为单据实体标识，value为org与accountbank字段，以逗号分隔
            put("cas_paybill","org,payeracctbank");
            put("cas_recbill","org,accountbank");
            put("cas_agentpaybill","org,payeracctbank");
        }

    };
    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    public void validate() {
        String properties = ENTITY_PROPERTY_MAP.get(getEntityKey());
        // Entities absent from the map are not checked at all.
        if(EmptyUtil.isEmpty(properties)){
            return;
        }
        String[] fields = properties.split(",");
        String orgKey = fields[0];
        String accountBankKey = fields[1];
        // Bills without a bank account are left out here and skipped again in the loop, so they
        // never fail this check.
        Set<Long> accountIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .filter(d->EmptyUtil.isNoEmpty(d.getDynamicObject(accountBankKey)))
                .map(d->d.getDynamicObject(accountBankKey).getLong("id"))
                .collect(Collectors.toSet());
        if(EmptyUtil.isEmpty(accountIds)){
            return;
        }
        Map<Long, Set<Long>> accountIdAndOrgIdsMap = AccountBankHelper.getUserAuthorityOrgsByAccIds(accountIds);
        // Only accounts returned with authorized orgs are queried for transfervieworg rows; with
        // none, an empty collection is used so the loop needs no null check.
        Set<Long> authAccountIds = accountIdAndOrgIdsMap.keySet();
        // 查询银行账号是否设置了可查看共享的组织
        DynamicObjectCollection accountViewOrgList = EmptyUtil.isNoEmpty(authAccountIds)?
                QueryServiceHelper.query("bd_accountbanks","id,transfervieworgentry.transfervieworg as viewOrg"
                        ,new QFilter[]{new QFilter("id", "in",authAccountIds)}) : new DynamicObjectCollection();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bankAccount = data.getDynamicObject(accountBankKey);
            if(EmptyUtil.isEmpty(bankAccount) ){
                continue;
            }
            DynamicObject org = data.getDynamicObject(orgKey);
            long accountId = bankAccount.getLong("id");
            long orgId = org.getLong("id");
            Set<Long> useOrgIdSet = accountIdAndOrgIdsMap.get(accountId);
            // An account missing from the map, or mapped to an empty set, rejects every org.
            if(EmptyUtil.isEmpty(useOrgIdSet) || !useOrgIdSet.contains(orgId)){
                addErrorMessage(dataEntity, getErrorMsg());
                continue;
            }
            // 查看共享组织是否有配置当前组织
            boolean isViewOrg = accountViewOrgList.stream()
                    .anyMatch(a->{
                        // Each row pairs one account with one transfervieworg, and rows lacking
                        // either id never match. For example, with account 10 and org 5, a row
                        // (10, 5) fails the bill even though org 5 passed the authorized-set check
                        // above.
                        if(EmptyUtil.isNoEmpty(a.getLong("id")) && EmptyUtil.isNoEmpty(a.getLong("viewOrg"))){
                            return a.getLong("id") == accountId && a.getLong("viewOrg") == orgId;
                        }else{
                            return false;
                        }
                    });
            if(isViewOrg){
                addErrorMessage(dataEntity, getErrorMsg());
                continue;
            }
        }
    }

    private String getErrorMsg(){
        // Only cas_paybill and cas_agentpaybill get the payment wording; every other mapped
        // entity, here cas_recbill, gets the receipt wording.
        return !"cas_paybill".equals(getEntityKey()) && !"cas_agentpaybill".equals(getEntityKey())
                ? ResManager.loadKDString("收款组织没有收款账号的权限。", "CAS-P-674341", "fi-cas-opplugin")
                : ResManager.loadKDString("付款组织没有付款账号的权限。", "CAS-P-333852", "fi-cas-opplugin");
    }
}
